package com.valnera.crash;

import org.litepal.crud.LitePalSupport;

/**
 * One stored crash: when it happened, the app version, the stack trace and whether it was mailed
 * (send 0 = not yet).
 */
public class CrashRecord extends LitePalSupport {
    public String time;
    public String version_name;
    public String crash;
    public int send;

    /**
     * LitePal builds records through this constructor; send is 0 in both constructors.
     */
    public CrashRecord() {
    }

    public CrashRecord(String time, String version_name, String crash) {
        this.time = time;
        this.version_name = version_name;
        this.crash = crash;
    }
}

/*
 * LitePal row describing one audio track; display_name is the only column declared non-null, so
 * the other fields may stay unset.
 */
package com.valnera.app.bombay.database;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class MusicRecord extends LitePalSupport {
    public String album;
    public String artist;
    @Column(nullable = false)
    public String display_name;
    public long duration;
    public int path_type;
    public long size;
    public String title;
    public String url;

}

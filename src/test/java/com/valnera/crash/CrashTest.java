/*
 * Robolectric tests of the crash path. The default uncaught-exception handler must be
 * CrashHandler's single instance. It stores one CrashRecord per crash through LitePal, starts
 * CrashActivity with the trace and kills the process. Running init again drops the record of
 * version 1.12, keeps the 1.13 one and sets its send value to 1.
 */
package com.valnera.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.valnera.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    /**
     * The test application must be a CrashApplication, or this cast fails when the class is set
     * up.
     */
    private final CrashApplication app = (CrashApplication) AppHost.app();

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void uncaughtExceptionIsStoredOnceShownAndEndsProcess() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), handler);
        RuntimeException boom = new RuntimeException("boom", new IllegalStateException("cause"));
        // Called directly on the current thread, so no thread really dies.
        handler.uncaughtException(Thread.currentThread(), boom);

        List<CrashRecord> records = LitePal.findAll(CrashRecord.class);
        assertEquals(1, records.size());
        String trace = records.get(0).crash;
        // The stored trace must include the cause's message as well as the outer one.
        assertTrue(trace, trace.contains("boom") && trace.contains("cause"));
        assertEquals("1.13", records.get(0).version_name);
        // A fresh record has send 0; the second test expects 1 after init.
        assertEquals(0, records.get(0).send);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(trace, shown.getStringExtra("CRASH"));
        assertTrue(shown.getBooleanExtra("AUTO_SEND", false));
        // ShadowProcess only records the kill, so the test process keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // A second call with the same throwable must not add a second record.
        handler.uncaughtException(Thread.currentThread(), boom);
        assertEquals(1, LitePal.findAll(CrashRecord.class).size());
    }

    @Test
    public void nextStartDropsOtherVersionsAndMarksUnsentSent() {
        // Both records are saved before init runs, so init sees them as left over from earlier
        // starts.
        new CrashRecord("2024-01-01-00-00-00", "1.12", "old trace").save();
        new CrashRecord("2024-01-02-00-00-00", "1.13", "new trace").save();
        CrashHandler.getInstance().init(app);

        List<CrashRecord> left = LitePal.findAll(CrashRecord.class);
        assertEquals(1, left.size());
        assertEquals("new trace", left.get(0).crash);
        assertEquals(1, left.get(0).send);
    }
}

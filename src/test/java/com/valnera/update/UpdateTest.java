/*
 * Exercises UpdateHelper's version check against a loopback com.sun.net.httpserver server whose
 * JSON reports the version in served. It also covers compareVersion and the buttons
 * AskUpdateActivity shows for each extra. The check runs on a thread of its own, so check() joins
 * the new threads before idling the main looper. Results are then read from Robolectric's
 * started-activity queue, UpdateSp and the main activity's badge.
 */
package com.valnera.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valnera.AppHost;
import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** The version check against a loopback server, and AskUpdateActivity's prompts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * volatile because the server's handler thread reads it while the test thread writes it
     * between checks.
     */
    private volatile String served;

    @Before
    public void setUp() throws Exception { AppHost.reset(); }

    /** Waits for the check's thread, then idles. */
    private static void check(UpdateHelper helper, String url) throws Exception {
        // The snapshot of live threads lets the threads started by checkUrlVersion be picked out
        // afterwards. The name filter matches Java's default Thread-N names.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        helper.checkUrlVersion(url);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                // The bounded join makes a stuck request fail the assertions instead of hanging
                // the test.
                t.join(5000);
            }
        }
        AppHost.idle();
    }

    private static Intent startedAskUpdate() {
        Intent started;
        // Started intents are consumed until one for AskUpdateActivity turns up; the others are
        // dropped.
        while ((started = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (new ComponentName(AppHost.app(), AskUpdateActivity.class).equals(started.getComponent())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void newerServerVersionAsksToUpdateAndShowsBadge() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is built on each request, so every check sees the value set just before it.
            byte[] body = ("{\"data\":{\"androidVersion\":\"" + served + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AppHost.readyPhone();
            MainActivity main = AppHost.launch().get();
            // The field is declared on UpdateActivity, and reading it from main works because
            // MainActivity is an UpdateActivity.
            Field f = UpdateActivity.class.getDeclaredField("mUpdateHelper");
            f.setAccessible(true);
            UpdateHelper helper = (UpdateHelper) f.get(main);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/new";
            View badge = main.findViewById(R.id.iv_update_notice);

            // 1.13 prompts nothing and 1.14 prompts an update, so the installed version compares
            // at least 1.13 and below 1.14.
            served = "1.13";
            check(helper, url);
            assertNull(startedAskUpdate());
            assertEquals(View.INVISIBLE, badge.getVisibility());

            served = "1.14";
            check(helper, url);
            assertEquals("1.14", UpdateSp.getInstance(main).getLatestVersion());
            assertTrue(startedAskUpdate().getBooleanExtra(AskUpdateActivity.SHOW_UPDATE, false));
            assertEquals(View.VISIBLE, badge.getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void compareVersionComparesPartsAsNumbers() {
        // Parts compare as integers: 13 is greater than 2, so 1.13 is newer, and a missing part
        // counts as 0, so 1.0 equals 1.
        assertEquals(1, UpdateHelper.compareVersion("1.13", "1.2"));
        assertEquals(-1, UpdateHelper.compareVersion("1.2", "1.13"));
        assertEquals(0, UpdateHelper.compareVersion("1.0", "1"));
    }

    private static String shown(AskUpdateActivity ask) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.bt_exit, R.id.bt_cancel, R.id.bt_update, R.id.bt_apply, R.id.cb_no_prompt}) {
            // Visibility values are 0, 4 and 8, so dividing by 4 maps VISIBLE, INVISIBLE and GONE
            // to indexes 0, 1 and 2 of "VIG".
            s.append("VIG".charAt(ask.findViewById(id).getVisibility() / 4));
        }
        return s.toString();
    }

    private static AskUpdateActivity ask(String extra, boolean value) {
        Intent intent = new Intent(AppHost.app(), AskUpdateActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(AskUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void askUpdatePromptsShowTheirButtons() {
        // order: exit, cancel, update, apply, "don't remind me"
        assertEquals("VIIVI", shown(ask(AskUpdateActivity.NEED_NETWORK, true)));
        // With CHECK_ENABLE false only exit is visible, and the other four controls are GONE, not
        // INVISIBLE.
        assertEquals("VGGGG", shown(ask(AskUpdateActivity.CHECK_ENABLE, false)));
        AskUpdateActivity update = ask(AskUpdateActivity.SHOW_UPDATE, true);
        assertEquals("GVVGV", shown(update));
        // Checking the box stores false for getNoticeUpdate at once, before cancel finishes the
        // activity.
        update.findViewById(R.id.cb_no_prompt).performClick();
        assertFalse(UpdateSp.getInstance(update).getNoticeUpdate());
        update.findViewById(R.id.bt_cancel).performClick();
        assertTrue(update.isFinishing());
    }
}

/*
 * Robolectric tests of main-screen actions on a phone whose Bluetooth adapter is enabled: the
 * power button with no chair connected, the help popup and the instructions list it opens, and the
 * music tab. Each test starts from a reset host, a ready BleService and a launched MainActivity.
 * It then drives views by clicks and idles the main looper so posted work runs. Finally it checks
 * activities started for result, popup position, list growth and drawable levels.
 */
package com.valnera.app.bombay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valnera.AppHost;
import com.valnera.app.bombay.activity.OperateActivity;
import com.valnera.app.bombay.activity.ReminderActivity;
import com.valnera.bt.BleService;
import com.valnera.widget.LoadMoreListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Service returned by readyPhone; the first test reads its scanning flag before and after the
     * reminder round trip.
     */
    private BleService ble;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Order matters here: the host is reset, the phone prepared and the adapter enabled before
        // launch, so the launched activity already sees an enabled adapter.
        AppHost.reset();
        ble = AppHost.readyPhone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = AppHost.launch().get();
    }

    @Test
    public void commandWithoutChairOpensReminderWhoseOkScansAgain() {
        assertTrue(ble.isScanning());
        // The scan started on launch must end by itself within ten seconds; idleFor advances the
        // looper's virtual clock instead of sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ble.isScanning());

        // With no chair connected, pressing power starts ReminderActivity for result rather than
        // sending a command.
        main.findViewById(R.id.uiv_power).performClick();
        Intent reminder = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ReminderActivity.class.getName(), reminder.getComponent().getClassName());
        ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class, reminder).setup().get();
        screen.findViewById(R.id.bt_confirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Robolectric does not pass results between separately built activities, so the OK result
        // is handed to main directly; main must then start scanning again.
        shadowOf(main).receiveResult(reminder, Activity.RESULT_OK, null);
        AppHost.idle();
        assertTrue(ble.isScanning());
    }

    @Test
    public void helpMenuShowsVersionAndInstructionsLoadTwoMoreImages() {
        main.findViewById(R.id.uiv_help).performClick();
        PopupWindow menu = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        // Idling lets the popup finish layout, so the measured width and window position read
        // below are final.
        AppHost.idle();
        View help = main.findViewById(R.id.uiv_help);
        int[] at = new int[2];
        help.getLocationOnScreen(at);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) menu.getContentView().getRootView().getLayoutParams();
        // The popup's right edge is lined up with the help button's right edge: a button at x 300
        // that is 48 px wide with a popup 200 px wide needs window.x 148.
        assertEquals(at[0] + help.getWidth(), window.x + menu.getContentView().getMeasuredWidth());
        assertEquals(BuildConfig.VERSION_NAME,
                ((TextView) menu.getContentView().findViewById(R.id.tv_version)).getText().toString());
        menu.getContentView().findViewById(R.id.tv_instructions).performClick();
        Intent next;
        // Clicking instructions may start other activities first, so the loop drains intents until
        // OperateActivity appears; if none does, next becomes null and the test fails with a
        // NullPointerException.
        do {
            next = shadowOf(AppHost.app()).getNextStartedActivity();
        } while (!OperateActivity.class.getName().equals(next.getComponent().getClassName()));

        RuntimeEnvironment.setQualifiers("+h180dp"); // list shorter than one image row: only scrolling reaches the end
        OperateActivity operate = Robolectric.buildActivity(OperateActivity.class, next).setup().get();
        AppHost.idle();
        LoadMoreListView list = operate.findViewById(R.id.lm_operate);
        // Two rows load at first. Each scroll to the last row loads one more, up to four, after
        // which a further scroll adds none.
        assertEquals(2, rows(list));
        for (int count : new int[]{3, 4, 4}) {
            list.setSelection(rows(list) - 1);
            AppHost.idle();
            assertEquals(count, rows(list));
        }
    }

    /**
     * The adapter's count includes the loading footer, so footers are subtracted to leave data
     * rows only.
     */
    private static int rows(LoadMoreListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void musicButtonShowsMusicPage() {
        main.findViewById(R.id.uiv_music).performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.music),
                ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        // Level 1 marks the selected tab's icon and level 0 an unselected one.
        assertEquals(1, ((ImageView) main.findViewById(R.id.uiv_music)).getDrawable().getLevel());
        assertEquals(0, ((ImageView) main.findViewById(R.id.uiv_control)).getDrawable().getLevel());
    }
}

/*
 * Robolectric tests of app start, using native graphics on a fixed 360 by 640 dp xhdpi screen. On
 * the first launch the app must ask for agreement and only then show the control page, and a later
 * launch must not ask again. A phone without Bluetooth LE must get the crash screen. setUp binds
 * the music and BLE services, and each test launches MainActivity through the host, builds the
 * activity it starts, and saves PNG snapshots of the windows.
 */
package com.valnera.app.bombay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valnera.AppHost;
import com.valnera.bt.BleService;
import com.valnera.crash.CrashActivity;
import com.valnera.music.MusicService;
import com.valnera.update.AgreeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start: MainActivity from the launcher, the first-run agreement, the main screen. Saves what
 * the screens show under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.bind(MusicService.class);
        AppHost.bind(BleService.class);
    }

    private MainActivity launch() {
        // Checks that the package's launcher intent resolves to MainActivity before launching
        // through the host, so the manifest's launcher entry is covered too.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return AppHost.launch().get();
    }

    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // Reads the whole asset as UTF-8 so it can be compared with a TextView's text
            // character for character.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        // Idles first so pending layout has run, because the bitmap takes its size from the decor
        // view and Bitmap.createBitmap throws on a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the test run's working directory; the result of mkdirs is
        // ignored, so a directory left from earlier runs is fine.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartAsksAgreementThenBuildsMainScreen() throws Exception {
        MainActivity main = launch();

        Intent agreeIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AgreeActivity.class.getName(), agreeIntent.getComponent().getClassName());
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, agreeIntent).setup().get();
        TextView content = agree.findViewById(R.id.tv_content);
        // The agreement screen opens on the privacy policy and switches to the service agreement
        // in the same TextView when that tab is clicked.
        assertEquals(asset("privacy_policy.txt"), content.getText().toString());
        save(agree, "agree");
        agree.findViewById(R.id.ctv_service_agreement).performClick();
        assertEquals(asset("service_agreement.txt"), content.getText().toString());

        agree.findViewById(R.id.bt_agree).performClick();
        assertTrue(agree.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());
        // The result has to be handed to main directly; only after it receives RESULT_OK does the
        // title show the control page.
        shadowOf(main).receiveResult(agreeIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = main.findViewById(R.id.tv_title);
        assertEquals(app.getString(R.string.control), title.getText().toString());
        save(main, "main");

        // a later start skips the agreement
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // The empty loop above drains every intent recorded by the application, so the check below
        // sees only what the second launch starts, and it must not start AgreeActivity.
        MainActivity again = launch();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(again).getNextStartedActivity()) != null) {
            assertNotEquals(AgreeActivity.class.getName(), started.getComponent().getClassName());
        }
        // Only checks that the main layout is inflated, not which page it shows.
        assertTrue(again.findViewById(R.id.tv_title) != null);
    }

    @Test
    public void phoneWithoutBleGetsCrashScreen() throws Exception {
        // The feature is switched off before launch so that MainActivity's start-up sees no
        // Bluetooth LE and starts CrashActivity instead of the normal flow.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = launch();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), next.getComponent().getClassName());
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, next).setup().get();
        assertEquals(app.getString(R.string.app_needs_bluetooth_ble_support),
                ((TextView) crash.findViewById(R.id.tv_crash)).getText().toString());
        // The auto-send line is hidden on this screen, unlike the crash screen started with
        // AUTO_SEND set.
        assertEquals(View.GONE, crash.findViewById(R.id.tv_auto_send).getVisibility());
        save(crash, "no_ble");

        // back on the empty main screen behind it sends the app to the background
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both the key-down event and onBackPressed are sent; the assertion only checks that main
        // does not finish.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }
}

/*
 * Checks PermissionActivity, and how MainActivity and the BLE service react to it, when only
 * INTERNET is granted. setUp binds the music and BLE services, launches MainActivity and builds
 * the last PermissionActivity it started. That screen must list one row, Bluetooth scanning, while
 * the BLE service is not scanning yet. Two tests apply or cancel that request. The others build
 * the screen directly with one NEED_ extra and drive its settings round trip, lifecycle and
 * network callbacks.
 */
package com.valnera.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnera.AppHost;
import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.R;
import com.valnera.bt.BleService;
import com.valnera.music.MusicService;
import com.valnera.update.UpdateSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowProcess;

/** SDK 35 without the Bluetooth permissions: the permission screen, its grant and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * The order must match the array the screen requests, because assertArrayEquals compares
     * element by element.
     */
    private static final String[] BLE = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
    private BleService ble;
    private MainActivity main;
    private ActivityController<PermissionActivity> screen;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        UpdateSp.getInstance(AppHost.app()).setAgree(true);
        AppHost.bind(MusicService.class);
        ble = AppHost.bind(BleService.class);
        // Only INTERNET is granted, so the Bluetooth permissions stay missing and the permission
        // screen is started.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = AppHost.launch().get();
        // the oldest start is isAgree's; the music service's storage request follows it
        Intent next = null, i;
        while ((i = shadowOf(AppHost.app()).getNextStartedActivity()) != null) next = i;
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the list is filled
        // before it is read.
        screen = Robolectric.buildActivity(PermissionActivity.class, next).setup();
        AppHost.idle();
        ListView list = screen.get().findViewById(R.id.lv_permission);
        assertEquals(1, list.getCount());
        TextView row = list.getChildAt(0).findViewById(R.id.tv_function);
        assertEquals(AppHost.app().getString(R.string.scan_bluetooth_device_and_location), row.getText().toString());
        assertFalse(ble.isScanning());
    }

    @Test
    public void applyGrantsBluetoothAndMainActivityStartsScanning() {
        PermissionActivity activity = screen.get();
        activity.findViewById(R.id.bt_apply).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BLE, request.requestedPermissions);

        screen.pause();
        // The permissions are granted in the shadow before the result callback and the resume, so
        // any check made then sees them held.
        shadowOf(AppHost.app()).grantPermissions(BLE);
        int g = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, BLE, new int[]{g, g, g});
        screen.resume();
        AppHost.idle();

        assertTrue(activity.isFinishing());
        // Once the screen finishes, BLE scanning starts, and the LE scanner shadow then holds a
        // registered scan callback.
        assertTrue(ble.isScanning());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void privacyPolicyOpensWebViewAndCancelEndsApp() {
        PermissionActivity activity = screen.get();
        activity.findViewById(R.id.bt_privacy_policy).performClick();
        WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog adds the WebView as the first child of its container, and the shadow records
        // the last URL it loaded.
        WebView web = (WebView) ((android.view.ViewGroup) dialog.findViewById(R.id.fl_webViewContainer)).getChildAt(0);
        assertEquals("https://policy.example/#/privacypolicy/6", shadowOf(web).getLastLoadedUrl());
        dialog.dismiss();

        // Cancel ends the screen, MainActivity and the process, and scanning never starts.
        activity.findViewById(R.id.bt_cancel).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(ble.isScanning());
    }

    private static ActivityController<PermissionActivity> need(String requirement) {
        // Each NEED_ extra flags one requirement row on the screen.
        Intent intent = new Intent(AppHost.app(), PermissionActivity.class).putExtra(requirement, true);
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup();
    }

    /** Apply opens the settings screen; the user comes back from it. */
    private static void applyAndReturn(ActivityController<PermissionActivity> screen) {
        PermissionActivity activity = screen.get();
        activity.findViewById(R.id.bt_apply).performClick();
        screen.pause();
        // Result code 0 is sent every time, so only the device state at resume decides whether a
        // row clears.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        screen.resume();
        AppHost.idle();
    }

    @Test
    public void wifiRowClearsWithWifiNotWithLocation() {
        LocationManager location = AppHost.app().getSystemService(LocationManager.class);
        WifiManager wifi = AppHost.app().getSystemService(WifiManager.class);
        // GPS on and Wi-Fi off: location being available must not clear the Wi-Fi row, and the
        // screen stays open.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wifi.setWifiEnabled(false);
        ActivityController<PermissionActivity> screen = need(PermissionActivity.NEED_WIFI);
        applyAndReturn(screen);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tv_wifi).getVisibility());
        assertFalse(screen.get().isFinishing());

        // The states are reversed: Wi-Fi on clears its row even with GPS off, and the screen
        // finishes because no row is left.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        wifi.setWifiEnabled(true);
        applyAndReturn(screen);
        assertEquals(View.GONE, screen.get().findViewById(R.id.tv_wifi).getVisibility());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void overlayRowStaysAfterAResumeWhilePending() {
        ActivityController<PermissionActivity> screen = need(PermissionActivity.NEED_SYSTEM_ALERT_WINDOW);
        // The overlay permission is still not granted, so the row must stay visible after a pause
        // and resume.
        screen.pause().resume();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.tv_system_alert_window).getVisibility());
    }

    @Test
    public void networkRowListensOnceAndClosesWhenANetworkComes() {
        ConnectivityManager connectivity = AppHost.app().getSystemService(ConnectivityManager.class);
        // Other components may already hold callbacks, so the counts are checked against this
        // baseline.
        int others = shadowOf(connectivity).getNetworkCallbacks().size();
        ActivityController<PermissionActivity> screen = need(PermissionActivity.NEED_NETWORK);
        assertEquals(others + 1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Resuming again must not register a second callback.
        screen.pause().resume();
        assertEquals(others + 1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Stopping unregisters the callback, and restarting registers it once more.
        screen.pause().stop();
        assertEquals(others, shadowOf(connectivity).getNetworkCallbacks().size());
        screen.restart().resume();
        assertEquals(others + 1, shadowOf(connectivity).getNetworkCallbacks().size());

        // Every registered callback is told a network appeared, the screen's included, and the
        // screen then finishes.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        AppHost.idle();
        assertTrue(screen.get().isFinishing());
    }
}

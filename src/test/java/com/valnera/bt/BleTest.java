/*
 * Robolectric tests of the connection flow as the main screen shows it. On launch a scanning
 * overlay appears. A chair whose advertisement matches is connected, its notices are enabled and a
 * sync follows after a delay. A gear notice moves the gear bar, and a disconnect resets the state.
 * With an advertisement that does not match, the overlay closes, a no-device toast follows, window
 * focus reopens the overlay and back stops the scan.
 */
package com.valnera.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.AppHost;
import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.OrderSet;
import com.valnera.app.bombay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app scans, connects the chair, enables its notices and syncs; or finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        shadowOf(adapter).setEnabled(true);
        AppHost.readyPhone();
        main = AppHost.launch().get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int overlay() {
        return main.findViewById(R.id.ll_connect).getVisibility();
    }

    /**
     * Advances the main looper's virtual clock, so scan timeouts pass without real waiting.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void rightChairIsConnectedSyncedAndFollowed() {
        assertEquals(View.VISIBLE, overlay());
        assertEquals(main.getString(R.string.scanning), text(R.id.tv_prompt));

        // The first write on the new GATT is the descriptor value that enables notifications; the
        // sync command comes only after idling.
        BluetoothGatt gatt = AppHost.connectChair(0x5a, 0x44, 0x00, 0x4c, 0x02, 0x03);
        assertEquals(main.getString(R.string.device_connected), text(R.id.tv_state));
        assertEquals(View.VISIBLE, main.findViewById(R.id.uiv_dynamic).getVisibility());
        assertEquals(View.GONE, overlay());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        idleFor(2);
        assertArrayEquals(OrderSet.write_synchronize, shadowOf(gatt).getLatestWrittenBytes());

        // A gear notice with value 3 sets the gear bar to 3.
        AppHost.notice(gatt, 0x30, 0x01, 3, 0);
        SeekBar gear = main.findViewById(R.id.bar_gear);
        assertEquals(3, gear.getProgress());

        // The disconnect goes straight to the callback the app registered on this GATT; afterwards
        // the state text changes and the gear bar returns to 0.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        AppHost.idle();
        assertEquals(main.getString(R.string.device_disconnected), text(R.id.tv_state));
        assertEquals(0, gear.getProgress());
    }

    @Test
    public void scanWithoutMatchSaysNoDeviceAndBackStopsScan() {
        // This differs from the advertisement connected in the other test only in the fourth
        // value, 0x4d instead of 0x4c, and must not lead to a connection.
        AppHost.advertise(0x5a, 0x44, 0x00, 0x4d, 0x02, 0x03);
        // Ten seconds ends the scan and hides the overlay; the no-device toast appears one second
        // later.
        idleFor(10);
        assertEquals(View.GONE, overlay());
        idleFor(1);
        assertEquals(main.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());

        main.onWindowFocusChanged(true);
        AppHost.idle();
        assertEquals(View.VISIBLE, overlay());
        main.onBackPressed();
        assertEquals(View.GONE, overlay());
        // With no scan callback left registered, the scan itself has stopped and not only the
        // overlay.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().hasNext());
    }
}

package com.valnera.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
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
import java.util.UUID;

/** Job 3: the app scans, connects the chair, enables its notices and syncs; or finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String ADDRESS = "11:22:33:44:55:66";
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

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** An advertiser: flags, then the given manufacturer data (the chair's starts 5a44004c). */
    private void advertise(BluetoothDevice device, int... data) {
        byte[] raw = new byte[5 + data.length];
        raw[0] = 2; raw[1] = 1; raw[2] = 6; raw[3] = (byte) (data.length + 1); raw[4] = (byte) 0xff;
        for (int i = 0; i < data.length; i++) raw[5 + i] = (byte) data[i];
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(raw), -50, 0);
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        AppHost.idle();
    }

    @Test
    public void rightChairIsConnectedSyncedAndFollowed() {
        assertEquals(View.VISIBLE, overlay());
        assertEquals(main.getString(R.string.scanning), text(R.id.tv_prompt));

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        advertise(device, 0x5a, 0x44, 0x00, 0x4c, 0x02, 0x03);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(OrderSet.FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(OrderSet.FFF1,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(ch);

        // the link is played through the callback only: ShadowBluetoothGatt.disconnect() on a
        // "connected" shadow calls back synchronously, which real GATT never does
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AppHost.idle();
        assertEquals(main.getString(R.string.device_connected), text(R.id.tv_state));
        assertEquals(View.VISIBLE, main.findViewById(R.id.uiv_dynamic).getVisibility());
        assertEquals(View.GONE, overlay());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        idleFor(2);
        assertArrayEquals(OrderSet.write_synchronize, shadowOf(gatt).getLatestWrittenBytes());

        ch.setValue(new byte[]{0x30, 0x01, 3, 0});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        AppHost.idle();
        SeekBar gear = main.findViewById(R.id.bar_gear);
        assertEquals(3, gear.getProgress());

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        AppHost.idle();
        assertEquals(main.getString(R.string.device_disconnected), text(R.id.tv_state));
        assertEquals(0, gear.getProgress());
    }

    @Test
    public void scanWithoutMatchSaysNoDeviceAndBackStopsScan() {
        advertise(adapter.getRemoteDevice(ADDRESS), 0x5a, 0x44, 0x00, 0x4d, 0x02, 0x03);
        idleFor(10);
        assertEquals(View.GONE, overlay());
        idleFor(1);
        assertEquals(main.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());

        main.onWindowFocusChanged(true);
        AppHost.idle();
        assertEquals(View.VISIBLE, overlay());
        main.onBackPressed();
        assertEquals(View.GONE, overlay());
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().hasNext());
    }
}

package com.valnera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.OrderSet;
import com.valnera.app.bombay.SpUtil;
import com.valnera.bt.BleService;
import com.valnera.crash.CrashApplication;
import com.valnera.music.MusicService;
import com.valnera.permission.PermissionSp;
import com.valnera.update.UpdateSp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Plays the phone for the tests: a fresh start (the app's singletons forgotten, as in a new
 * process), the services bound as the system binds them, the launcher's start.
 */
public final class AppHost {
    /**
     * Every faked scan result comes from this address; connectChair finds the gatt by it.
     */
    public static final String CHAIR = "00:11:22:33:44:55";
    /**
     * Set only by bindMusicAfterFirstFrame and cleared by reset; launch hands it over only when
     * set.
     */
    private static MusicService sMusic;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: the singletons of an earlier test are gone. */
    public static void reset() throws Exception {
        // Each class's static "instance" field is nulled, as a new process would have it.
        for (Class<?> c : new Class<?>[]{UpdateSp.class, SpUtil.class, PermissionSp.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The static list of open screens; screens of an earlier test would stay in it.
        Field list = CrashApplication.class.getDeclaredField("mActivityList");
        list.setAccessible(true);
        ((java.util.List<?>) list.get(null)).clear();
        // The package manager reports BLE as present.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sMusic = null;
    }

    /** The system binds the app's services: the real ones, created here. */
    public static <T extends Service> T bind(Class<T> serviceClass) {
        // The service is created here; binds with an equal intent receive its binder.
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app(), serviceClass).setPackage(app().getPackageName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app(), serviceClass), service.onBind(intent));
        return service;
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.INTERNET, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The music service as a phone binds it at start: its connection arrives after the first
     * frame (the frame's sync barrier holds it back), which Robolectric does not do by itself, so
     * launch() hands it over once the first frame is laid out.
     */
    public static MusicService bindMusicAfterFirstFrame() {
        sMusic = Robolectric.buildService(MusicService.class).create().get();
        // Binding fails, so nothing connects early; launch delivers the connection by hand.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), MusicService.class));
        return sMusic;
    }

    /** Consent given earlier, both services bound, every permission granted. */
    public static BleService readyPhone() {
        // Consent is stored before launch.
        UpdateSp.getInstance(app()).setAgree(true);
        grantAll();
        bindMusicAfterFirstFrame();
        return bind(BleService.class);
    }

    /** The launcher's start of MainActivity. */
    public static ActivityController<MainActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup runs create, start, resume and makes it visible; idle then runs the first frame's
        // posted work.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        if (sMusic != null) {
            // Read by field name; renaming the activity's field breaks this.
            ServiceConnection connection = ReflectionHelpers.getField(controller.get(), "mMusicServiceConnection");
            connection.onServiceConnected(new ComponentName(app(), MusicService.class), sMusic.onBind(null));
            idle();
        }
        return controller;
    }

    /** The chair advertises: flags, then the given manufacturer data (the chair's starts 5a44004c). */
    public static void advertise(int... data) {
        // An AD structure is length, type, data: flags first, then type 0xff with the data. Its
        // length byte counts the type byte too: 4 data bytes give raw[3] = 5 and 9 bytes in all.
        byte[] raw = new byte[5 + data.length];
        raw[0] = 2; raw[1] = 1; raw[2] = 6; raw[3] = (byte) (data.length + 1); raw[4] = (byte) 0xff;
        for (int i = 0; i < data.length; i++) {
            raw[5 + i] = (byte) data[i];
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // RSSI -50, timestamp 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(CHAIR), ScanRecord.parseFromBytes(raw), -50, 0);
        // Delivered to every scan callback registered with the scanner.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /**
     * Plays a chair with the given manufacturer data: it advertises, the app connects it,
     * discovers FFF0/FFF1 and turns the notifications on (the sync command follows 2 s later).
     * Returns the chair's GATT.
     */
    public static BluetoothGatt connectChair(int... data) {
        advertise(data);
        // The first gatt opened for CHAIR; the advertisement must have led the app to connect.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CHAIR)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(OrderSet.FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(OrderSet.FFF1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Without this descriptor, BleService's setCharacteristicNotification returns false.
        fff1.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(fff1);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(fff1);
        // the link is played through the callback only: ShadowBluetoothGatt.disconnect() on a
        // "connected" shadow calls back synchronously, which real GATT never does
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the broadcasts and posted work that follow the connection.
        idle();
        return gatt;
    }

    /** The chair sends a notice. */
    public static void notice(BluetoothGatt gatt, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        // Needs the service added by connectChair; the value is set before the two-argument
        // callback, as BleService reads it.
        BluetoothGattCharacteristic fff1 = gatt.getService(OrderSet.FFF0).getCharacteristic(OrderSet.FFF1);
        fff1.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff1);
        idle();
    }

    public static void idle() {
        // Runs the main looper's pending work: broadcasts and posted runnables.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

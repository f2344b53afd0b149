/*
 * Scans for BLE advertisements, connects GATT links by address and turns each scan hit, link state
 * change and notification into a broadcast limited to the app's package. A client binds, takes the
 * service from BleBinder, then calls startScanDevice, connectBle, discoverServices,
 * setCharacteristicNotification and writeCharacteristic with the same address. mGattMap holds a
 * GATT from connectBle until closeGatt, and mConnectedSet marks only those whose link is up; both
 * are touched from calling threads and GATT callbacks. Scan stops and connect timeouts run on a
 * main-looper handler, which onDestroy clears before closing every open link.
 */
package com.valnera.bt;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that scans for the chair, connects to it over GATT and reports everything through
 * the BleCallback broadcasts, sent to this package only.
 */
@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class BleService extends Service {
    /**
     * A scan nobody stops ends by itself after this time.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * A connection that is not up within this time is dropped and reported as a timeout.
     */
    private static final long CONNECT_TIMEOUT = 15000;
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902) in the Bluetooth base
     * UUID; writing it tells the remote side whether to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new BleBinder();
    /**
     * Timers posted here run on the main thread whichever thread called startScanDevice or
     * connectBle.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when the system returned no BluetoothManager; startScanDevice then returns at once.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Fetched anew each time a scan starts and reused by stopScanDevice, so the scanner that
     * started the callback is the one that stops it.
     */
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * GATT callbacks arrive on binder threads, so both collections are concurrent.
     */
    private final Map<String, BluetoothGatt> mGattMap = new ConcurrentHashMap<>();
    private final Set<String> mConnectedSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Set when a scan starts and cleared by stopScanDevice; onScanResult also checks it, so
     * results arriving after a stop are dropped.
     */
    private boolean mScanning = false;
    /**
     * Replaced on each startScanDevice call, even one that only extends a running scan.
     */
    private String[] mManufactureData = new String[0];

    /**
     * Returned from onBind, so a client in this process gets the service object and calls its
     * methods directly.
     */
    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stops the scan first so DEVICE_FIND_FINISHED still goes out, then drops pending stop and
        // timeout runnables so none fires on a destroyed service.
        stopScanDevice();
        mHandler.removeCallbacksAndMessages(null);
        // Closed links send no more callbacks, so no DISCONNECTED broadcast follows for these
        // addresses.
        for (BluetoothGatt gatt : mGattMap.values()) {
            gatt.disconnect();
            gatt.close();
        }
        mGattMap.clear();
        mConnectedSet.clear();
        super.onDestroy();
    }

    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanDevice();
        }
    };

    /**
     * Scans for devices whose scan record, as lowercase hex, contains one of the given codes. With
     * the adapter off, asks for Bluetooth to be turned on instead.
     */
    public void startScanDevice(String[] manufactureData) {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            sendAction(new Intent(BleCallback.ACTION_ASK_OPEN_BLUETOOTH));
            return;
        }
        mManufactureData = manufactureData;
        // Removing the pending stop before posting a new one restarts the window instead of
        // stacking stops: calls at 0 s and 6 s end the scan at 16 s.
        mHandler.removeCallbacks(mStopScanRunnable);
        // Starting only when idle keeps the same callback from being registered twice; a repeat
        // call just swaps the codes and extends the timer.
        if (!mScanning) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mBluetoothLeScanner.startScan(mScanCallback);
            mScanning = true;
        }
        mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
        // Sent on every call that gets this far, including one that only extended a running scan.
        sendAction(new Intent(BleCallback.ACTION_DEVICE_FIND_STARTED));
    }

    public void stopScanDevice() {
        // Cancels the timer even when no scan runs, so an old runnable cannot end a later scan
        // early.
        mHandler.removeCallbacks(mStopScanRunnable);
        if (!mScanning) {
            return;
        }
        mScanning = false;
        // With Bluetooth off the scanner call is skipped, but the flag still clears and FINISHED
        // is still broadcast.
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
        sendAction(new Intent(BleCallback.ACTION_DEVICE_FIND_FINISHED));
    }

    public boolean isScanning() {
        return mScanning;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            if (!mScanning || scanRecord == null) {
                return;
            }
            // The record's raw bytes as hex, lowered, so codes must be lowercase; they match
            // anywhere in the string. For bytes 02 01 06 05 ff 5a 44 00 4c the string is
            // 02010605ff5a44004c, which contains the code 5a44004c.
            String hex = Convert.bytesToHexString(scanRecord.getBytes()).toLowerCase();
            // The first matching code sends one broadcast for this result; each later
            // advertisement from the same device is reported again.
            for (String code : mManufactureData) {
                if (hex.contains(code)) {
                    Intent intent = new Intent(BleCallback.ACTION_DEVICE_FIND);
                    intent.putExtra(BleCallback.EXTRA_SCAN_RESULT, result);
                    sendAction(intent);
                    return;
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan takes the normal stop path, so listeners see DEVICE_FIND_FINISHED
            // rather than a separate failure.
            stopScanDevice();
        }
    };

    /**
     * Connects to the device; a second call while a connection for this address exists does
     * nothing.
     */
    public void connectBle(final String address) {
        // An address stays in the map from connect until closeGatt, so a repeat is refused both
        // while connecting and while connected.
        if (mGattMap.containsKey(address)) {
            return;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        final BluetoothGatt gatt;
        // API 23 added the transport argument; TRANSPORT_LE makes a dual-mode device connect over
        // LE. autoConnect false asks for a direct attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, mGattCallback);
        }
        // Nothing is stored on failure, so a later connectBle for the address can try again.
        if (gatt == null) {
            sendState(address, BleCallback.BLE_STATE_CONNECT_ERROR);
            return;
        }
        // Stored before the timeout is posted so the runnable can compare its gatt with the map
        // entry by identity.
        mGattMap.put(address, gatt);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only this attempt counts: a newer gatt for the address or a connection that came
                // up makes this a no-op.
                if (mGattMap.get(address) == gatt && !mConnectedSet.contains(address)) {
                    gatt.disconnect();
                    // closeGatt removes the entry, so a later connectBle for the address can start
                    // a fresh attempt.
                    closeGatt(address, gatt);
                    sendState(address, BleCallback.BLE_STATE_CONNECT_TIMEOUT);
                }
            }
        }, CONNECT_TIMEOUT);
    }

    /**
     * Disconnects and closes; once closed no further callbacks, so no DISCONNECTED broadcast.
     */
    public void disconnectBle(String address) {
        // With no stored GATT for the address the call does nothing.
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null) {
            gatt.disconnect();
            closeGatt(address, gatt);
        }
    }

    public void discoverServices(String address) {
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt != null) {
            // The outcome arrives in onServicesDiscovered as DISCOVERY_SERVICE or CONNECT_ERROR.
            gatt.discoverServices();
        }
    }

    /**
     * True while a connection for this address is up.
     */
    public boolean checkAddress(String address) {
        return mConnectedSet.contains(address);
    }

    /**
     * Turns notifications on or off locally and writes the characteristic's client configuration
     * descriptor to match.
     */
    public boolean setCharacteristicNotification(String address, UUID service, UUID characteristic, boolean enable) {
        BluetoothGatt gatt = mGattMap.get(address);
        BluetoothGattCharacteristic ch = getCharacteristic(gatt, service, characteristic);
        // getCharacteristic returns null for a missing gatt, service or characteristic, so gatt is
        // non-null whenever setCharacteristicNotification is reached.
        if (ch == null || !gatt.setCharacteristicNotification(ch, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Here notification has already been switched locally, but false is returned because the
        // remote side cannot be told.
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True only means the descriptor write was started; its completion is not reported by this
        // class.
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * @return true if the write was started
     */
    public boolean writeCharacteristic(String address, UUID service, UUID characteristic, byte[] value) {
        BluetoothGatt gatt = mGattMap.get(address);
        BluetoothGattCharacteristic ch = getCharacteristic(gatt, service, characteristic);
        if (ch == null) {
            return false;
        }
        // The value is kept on the characteristic object and sent by the next line; false means
        // the stack did not start the write.
        ch.setValue(value);
        return gatt.writeCharacteristic(ch);
    }

    /**
     * Yields null at the first missing level: no gatt, no such service, or no such characteristic.
     */
    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            return null;
        }
        return gattService.getCharacteristic(characteristic);
    }

    /**
     * Removing the address from both collections before close lets checkAddress report false and
     * connectBle accept the address again as soon as the link is gone.
     */
    private void closeGatt(String address, BluetoothGatt gatt) {
        mGattMap.remove(address);
        mConnectedSet.remove(address);
        gatt.close();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectedSet.add(address);
                sendState(address, BleCallback.BLE_STATE_CONNECTED);
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link that was up and drops reports an error status too (e.g. 8, 19); that is a
                // disconnect, not a failed connection.
                boolean wasConnected = mConnectedSet.contains(address);
                // wasConnected was read before this call, because closeGatt clears the address
                // from the set.
                closeGatt(address, gatt);
                // Traces: status success with DISCONNECTED gives DISCONNECTED; an error status on
                // a link that was up gives DISCONNECTED; an error status on a link that never came
                // up gives CONNECT_ERROR.
                if (status == BluetoothGatt.GATT_SUCCESS || wasConnected) {
                    sendState(address, BleCallback.BLE_STATE_DISCONNECTED);
                } else {
                    sendState(address, BleCallback.BLE_STATE_CONNECT_ERROR);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            // A failed discovery is reported as CONNECT_ERROR, but the GATT stays open and in the
            // map.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendState(address, BleCallback.BLE_STATE_DISCOVERY_SERVICE);
            } else {
                sendState(address, BleCallback.BLE_STATE_CONNECT_ERROR);
            }
        }

        /**
         * On API 33+ the framework sets the value and calls the three-argument form, whose default
         * calls this one, so only this form is overridden and each notification is sent once.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read at callback time and copied into the intent extras.
            byte[] value = characteristic.getValue();
            Intent intent = new Intent(BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED);
            intent.putExtra(BleCallback.EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress());
            intent.putExtra(BleCallback.EXTRA_BLE_VALUE, value);
            sendAction(intent);
        }
    };

    /**
     * Each state broadcast carries the address too, so receivers can tell devices apart.
     */
    private void sendState(String address, int state) {
        Intent intent = new Intent(BleCallback.ACTION_BLE_STATE_CHANGED);
        intent.putExtra(BleCallback.EXTRA_BLE_STATE, state);
        intent.putExtra(BleCallback.EXTRA_DEVICE_ADDRESS, address);
        sendAction(intent);
    }

    private void sendAction(Intent intent) {
        // Setting the package makes the broadcast reach only receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}

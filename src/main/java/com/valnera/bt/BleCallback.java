/*
 * Holds shared constants for Bluetooth code: BLE connection-state codes, and the action and extra
 * name strings for intents. All names use one package-scoped prefix, so they do not clash with the
 * platform's own action and extra names.
 */
package com.valnera.bt;

public class BleCallback {
    /**
     * BLE连接状态
     */
    public static final int BLE_STATE_DISCONNECTED = 0;
    public static final int BLE_STATE_CONNECT_ERROR = 1;
    public static final int BLE_STATE_CONNECTED = 2;
    public static final int BLE_STATE_DISCOVERY_SERVICE = 3;
    /**
     * The state codes run from 0 to 4 with no gaps. A new state needs a value that is not already
     * used, so comparisons against the existing codes stay unambiguous.
     */
    public static final int BLE_STATE_CONNECT_TIMEOUT = 4;

    /**
     * 蓝牙状态改变
     */
    public static final String ACTION_BLE_STATE_CHANGED = "com.valnera.bt.action.BLE_STATE_CHANGED";
    /**
     * 蓝牙连接状态
     */
    public static final String EXTRA_BLE_STATE = "com.valnera.bt.extra.BLE_STATE";

    /**
     * Bluetooth extras
     */
    public static final String EXTRA_SCAN_RESULT = "com.valnera.bt.extra.SCAN_RESULT";
    public static final String EXTRA_SCAN_RECORD = "com.valnera.bt.extra.SCAN_RECORD";
    public static final String EXTRA_DEVICE_ADDRESS = "com.valnera.bt.extra.DEVICE_ADDRESS";
    public static final String EXTRA_LOCATION = "com.valnera.bt.extra.LOCATION";

    /**
     * The service and notice UUID extras are names for intent keys, not UUID values.
     */
    public static final String EXTRA_BLE_SERVICE_UUID = "com.valnera.bt.extra.BLE_SERVICE_UUID";
    public static final String EXTRA_BLE_NOTICE_UUID = "com.valnera.bt.extra.BLE_NOTICE_UUID";
    public static final String EXTRA_BLE_CHARACTERISTIC = "com.valnera.bt.extra.BLE_CHARACTERISTIC";
    public static final String EXTRA_BLE_STATUS = "com.valnera.bt.extra.BLE_STATUS";
    public static final String EXTRA_BLE_VALUE = "com.valnera.bt.extra.BLE_VALUE";
    public static final String EXTRA_BLE_MTU = "com.valnera.bt.extra.BLE_MTU";

    /**
     * Bluetooth actions
     */
    //请求开启蓝牙
    public static final String ACTION_ASK_OPEN_BLUETOOTH = "com.valnera.bt.action.ASK_OPEN_BLUETOOTH";
    public static final String ACTION_LOCATION_CHANGED = "com.valnera.bt.action.LOCATION_CHANGED";

    public static final String ACTION_DEVICE_FIND_STARTED = "com.valnera.bt.action.DEVICE_FIND_STARTED";
    public static final String ACTION_BLE_CHARACTERISTIC_CHANGED = "com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED";
    public static final String ACTION_BLE_CHARACTERISTIC_WRITE = "com.valnera.bt.action.BLE_CHARACTERISTIC_WRITE";
    public static final String ACTION_BLE_CHARACTERISTIC_READ = "com.valnera.bt.action.BLE_CHARACTERISTIC_READ";
    /**
     * The string value of this constant ends in NOTIFICATION_STATUS_CHANGED, not DESCRIPTOR_WRITE.
     * Anything matching actions by their literal string must use this value.
     */
    public static final String ACTION_BLE_DESCRIPTOR_WRITE = "com.valnera.bt.action.BLE_NOTIFICATION_STATUS_CHANGED";
    public static final String ACTION_BLE_MTU_CHANGED = "com.valnera.bt.action.BLE_MTU_CHANGED";
    /**
     * The string value of this constant ends in DEVICE_ITEM_UPDATE. Intent filters and comparisons
     * should use the constant rather than a string built from its name.
     */
    public static final String ACTION_DEVICE_FIND = "com.valnera.bt.action.DEVICE_ITEM_UPDATE";
    public static final String ACTION_DEVICE_FIND_FINISHED = "com.valnera.bt.action.DEVICE_FIND_FINISHED";
}

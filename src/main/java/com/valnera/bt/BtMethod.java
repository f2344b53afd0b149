package com.valnera.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * Classic Bluetooth helpers.
 */
@SuppressLint("MissingPermission")
public final class BtMethod {
    private BtMethod() {
    }

    /**
     * Starts bonding with the device; the result arrives as ACTION_BOND_STATE_CHANGED.
     *
     * @return true if bonding was started
     */
    public static boolean createBond(BluetoothDevice device) {
        // False on an immediate error; true says nothing about whether the bond succeeds.
        return device.createBond();
    }
}

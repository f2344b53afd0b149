/*
 * Holds one Bluetooth device row for the device list: its display name, address, connection state
 * (one of the three constants) and two strings that start empty.
 */
package com.valnera.app.bombay.adapter;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

public class DeviceItem {
  static final public int Disconnect = 0;
  static final public int Connecting = 1;
  static final public int Connected = 2;

  public String mName;
  public String mAddress;
  public int mState;
  public String mCode;
  public String mA2dpAddress;

  public DeviceItem(
      final BluetoothDevice btdevice,
      final String name,
      final int state)
  {
    mState = Disconnect;
    mCode = "";
    mA2dpAddress = "";

    // A null or empty name falls back to the name the device itself reports.
    if (TextUtils.isEmpty(name)) {
      mName = btdevice.getName();
    } else {
      mName = name;
    }
    mAddress = btdevice.getAddress();
    mState = state;
  }
}

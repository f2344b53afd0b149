/*
 * Tracks and drives A2DP connections for one context. Broadcasts for connection state, bonding,
 * discovery and playing state are turned into A2dpListener callbacks, and the connected or
 * connecting address is recorded. The BluetoothA2dp proxy arrives asynchronously from
 * getProfileProxy and is kept in a shared field. That field is used by connectA2dp, through
 * pair2connectA2dp, and by disconnect, which call the hidden connect and disconnect methods by
 * reflection. registerReceiver must be called before any broadcast-driven callbacks or address
 * updates can happen.
 */
package com.valnera.bt;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * Bt a2dp receiver
 */

public class A2dpReceiver extends BroadcastReceiver {
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Written only from service-listener callbacks. It stays null until the first proxy connects
     * and becomes null again when the A2DP service disconnects.
     */
    private BluetoothA2dp mBluetoothA2dp = null;
    public IntentFilter mIntentFilter;
    private Context mContext;
    /**
     * An empty string means no device. Because of the empty checks, checkConnectAddress never
     * matches on a field that holds "".
     */
    private String mConnectAddress = "", mConnectingAddress = "";
    /**
     * A listener that does nothing, so events that arrive before setA2dpListener is called are
     * dropped safely.
     */
    private A2dpListener mListener = new A2dpListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
        }

        @Override
        public void onDeviceConnectFail(BluetoothDevice device) {
        }

        @Override
        public void onDeviceNone(BluetoothDevice device) {
        }

        @Override
        public void onA2dpPlayingStateChange(boolean playing) {
        }
    };

    /**
     * Only the filter is built here. Nothing is received until registerReceiver is called.
     */
    public A2dpReceiver(Context context) {
        this.mContext = context;
        mIntentFilter = new IntentFilter();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mIntentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mIntentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
    }

    public void registerReceiver() {
        // Broadcasts are delivered from this point on, even before the proxy below is bound.
        mContext.registerReceiver(this, mIntentFilter);
        try {
            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.A2DP && proxy != null) {
                        mBluetoothA2dp = (BluetoothA2dp) proxy;
                        List<BluetoothDevice> devices = mBluetoothA2dp.getConnectedDevices();
                        // If several devices are connected, the last one in the list sets the
                        // address. If none are connected, the field keeps its previous value.
                        for (BluetoothDevice device : devices)
                            mConnectAddress = device.getAddress();
                    }
                    // The proxy stays open in mBluetoothA2dp; disconnect uses it and then closes it.
                }

                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.A2DP) {
                        mBluetoothA2dp = null;
                    }
                }
            };
            // This returns at once, and the proxy arrives later in onServiceConnected. Any
            // exception thrown here, such as one from a null default adapter, is only printed.
            mBluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.A2DP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setA2dpListener(A2dpListener listener) {
        mListener = listener;
    }

    public synchronized String getConnectAddress() {
        return mConnectAddress;
    }

    /**
     * Gets a fresh A2DP proxy and then either reports the device as already connected or starts a
     * connect to it. The outcome of a started connect arrives later as a connection-state
     * broadcast handled in onReceive.
     */
    public void pair2connectA2dp(Context context, BluetoothDevice device) {
        BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (proxy != null) {
                    // The proxy kept from an earlier call is closed before this one replaces it.
                    if (mBluetoothA2dp != null) {
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
                    }
                    mBluetoothA2dp = (BluetoothA2dp) proxy;
                    List<BluetoothDevice> devices = mBluetoothA2dp.getConnectedDevices();
                    for (int i=0; i<devices.size(); i++) {
                        BluetoothDevice connectedDevice = devices.get(i);
                        // BluetoothDevice equality compares addresses. If the device is already
                        // connected, it is reported immediately and no connect is attempted.
                        if (device.equals(connectedDevice)) {
                            mConnectAddress = connectedDevice.getAddress();
                            mListener.onDeviceConnected(device);
                            return;
                        }
                    }
                    try {
                        Class<?> clazz = mBluetoothA2dp.getClass();
                        // connect is looked up and invoked by reflection on the proxy object; a
                        // failure is reported to the listener.
                        Method connect = clazz.getDeclaredMethod("connect", BluetoothDevice.class);
                        connect.setAccessible(true);
                        // Nothing is reported on success here. The result comes back through
                        // ACTION_CONNECTION_STATE_CHANGED, which only reaches this class after
                        // registerReceiver.
                        connect.invoke(proxy, device);
                    } catch (Exception e){
                        e.printStackTrace();
                        mListener.onDeviceConnectFail(device);
                    }
                }
            }

            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    mBluetoothA2dp = null;
                }
            }
        };
        // Every call binds a new proxy, and the callback above replaces the stored one.
        mBluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
    }

    /**
     * When isPaired is true, the address is looked up among the bonded devices and connected if
     * found. If it is not found, discovery runs for up to ten seconds. When isPaired is false, the
     * device is either bonded first or connected directly.
     */
    public void connectA2dp(Context context, String address, boolean isPaired) {
        if (isPaired) {
            // Any running discovery is stopped before the bonded devices are searched and a
            // connect is made.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice pairedDevice : pairedDevices) {
                if (pairedDevice.getAddress().equals(address)) {
                    pair2connectA2dp(context, pairedDevice);
                    return;
                }
            }
            // The address was expected to be bonded but is not, so only discovery starts here.
            // Devices that are found reach the listener through onDeviceFound, and no connect is
            // made in this call.
            mBluetoothAdapter.startDiscovery();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 10000 ms, that is 10 s, on a background thread so the caller is
                        // not blocked. If the sleep is interrupted, the discovery check still runs
                        // straight away.
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                }
            }).start();
        } else {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // Only bonding is started here. The bond result is delivered later through
                // onDeviceBonded or onDeviceNone in onReceive.
                BtMethod.createBond(device);
            } else {
                pair2connectA2dp(context, device);
            }
        }
    }

    /**
     * 是否已经连接
     *
     * @param address
     * @return
     */
    public boolean checkConnectAddress(String address) {
        // True when the address matches either the connecting address or the connected address.
        // For example, while a connect to an address is pending, that address returns true before
        // the connection has completed.
        return (!TextUtils.isEmpty(mConnectingAddress) && mConnectingAddress.equals(address)) || (!TextUtils.isEmpty(mConnectAddress) && mConnectAddress.equals(address));
    }

    /**
     * 是否已经配对
     *
     * @param address
     * @return
     */
    public boolean checkBondedAddress(String address) {
        // A linear scan of the bonded set using exact, case-sensitive string comparison.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    public void disconnect(String address) {
        // The address must be a valid Bluetooth address. getRemoteDevice throws
        // IllegalArgumentException for an invalid one, and this call is outside the try block.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device != null && mBluetoothA2dp != null) {
            try {
                Class<?> clazz = mBluetoothA2dp.getClass();
                Method disconnect = clazz.getDeclaredMethod("disconnect", BluetoothDevice.class);
                disconnect.setAccessible(true);
                disconnect.invoke(mBluetoothA2dp, device);
                // The proxy is closed right after disconnect is invoked. A later pair2connectA2dp
                // call binds a new proxy.
                mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED: {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Both states default to 0 when the extra is missing.
                final int preState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, 0);
                final int nowState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
                // The branches are checked in order. CONNECTED gives onDeviceConnected.
                // DISCONNECTED from any state except CONNECTING gives onDeviceDisconnected.
                // CONNECTING followed by DISCONNECTED gives onDeviceConnectFail. CONNECTING gives
                // onDeviceConnecting. Any other new state, such as DISCONNECTING, matches no
                // branch and is ignored.
                if (nowState == BluetoothProfile.STATE_CONNECTED) {
                    mConnectAddress = device.getAddress();
                    // The listener runs before mConnectingAddress is cleared, so
                    // checkConnectAddress still matches the connecting address during this
                    // callback.
                    mListener.onDeviceConnected(device);
                    mConnectingAddress = "";
                } else if (nowState == BluetoothProfile.STATE_DISCONNECTED && preState != BluetoothProfile.STATE_CONNECTING) {
                    mConnectAddress = "";
                    mListener.onDeviceDisconnected(device);
                    mConnectingAddress = "";
                } else if (preState == BluetoothProfile.STATE_CONNECTING && nowState == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectAddress = "";
                    mListener.onDeviceConnectFail(device);
                    mConnectingAddress = "";
                } else if (nowState == BluetoothProfile.STATE_CONNECTING) {
                    mConnectingAddress = device.getAddress();
                    mListener.onDeviceConnecting(device);
                }
            }
            break;
            case BluetoothDevice.ACTION_FOUND: {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mListener.onDeviceFound(device);
            }
            break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The Integer.MIN_VALUE default matches no bond state. BOND_BONDING is also
                // ignored, so only the final outcome of bonding is reported.
                final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    mListener.onDeviceBonded(device);
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    mListener.onDeviceNone(device);
                }
            }
            break;
            case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED: {
                // Only the playing and not-playing states are matched; any other value is ignored.
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothA2dp.STATE_PLAYING:
                        mListener.onA2dpPlayingStateChange(true);
                        break;
                    case BluetoothA2dp.STATE_NOT_PLAYING:
                        mListener.onA2dpPlayingStateChange(false);
                        break;
                }
            }
            break;
            default:
                break;
        }
    }

    public interface A2dpListener {
        void onDeviceFound(BluetoothDevice device);

        void onDeviceBonded(BluetoothDevice device);

        void onDeviceConnected(BluetoothDevice device);

        void onDeviceDisconnected(BluetoothDevice device);

        void onDeviceConnecting(BluetoothDevice device);

        void onDeviceConnectFail(BluetoothDevice device);

        void onDeviceNone(BluetoothDevice device);

        void onA2dpPlayingStateChange(boolean playing);
    }
}

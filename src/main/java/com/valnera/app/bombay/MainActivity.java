/*
 * Ties a BLE device, its A2DP audio link and a bound music player to one main fragment. Once the
 * user has agreed, isAgree adds the fragment, registers a receiver for permission and notification
 * broadcasts, binds the music service, then either requests the Android 12 Bluetooth permissions
 * or runs checkUpdate and initPermissions at once. initPermissions registers the A2DP receiver and
 * binds BleService; when that binding connects, a second receiver drives scanning, connecting,
 * GATT discovery and notifications and hands characteristic values to the fragment. The fragment
 * calls back through MainListener to write values, test the link and control playback, with
 * mBleAddress and mCode as the shared state of the chosen device.
 */
package com.valnera.app.bombay;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.hjq.toast.ToastUtils;
import com.valnera.app.bombay.activity.ReminderActivity;
import com.valnera.app.bombay.fragment.MainFragment;
import com.valnera.app.bombay.fragment.MainListener;
import com.valnera.bt.A2dpReceiver;
import com.valnera.bt.BleCallback;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.crash.CrashActivity;
import com.valnera.music.MusicInfo;
import com.valnera.music.MusicService;
import com.valnera.music.MusicUtil;
import com.valnera.music.NotificationHelper;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionCallback;
import com.valnera.permission.PermissionHelper;
import com.valnera.permission.PermissionItem;
import com.valnera.ui.StatusBarUtil;
import com.valnera.update.UpdateActivity;
import com.valnera.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends UpdateActivity implements MainListener {
    /**
     * Created in isAgree; the receivers, handler and service callbacks that call it all run after
     * isAgree.
     */
    private MainFragment mMainFragment;
    /**
     * Filled in initPermissions; getDefaultAdapter returns null when the hardware has no
     * Bluetooth, hence the null check before cancelDiscovery.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected of mBleServiceConnection.
     */
    private BleService mBleService;
    /**
     * Stays null until initPermissions runs; the permission receiver and onDestroy read null as
     * "Bluetooth not set up yet".
     */
    private A2dpReceiver mA2dpReceiver;

    private BroadcastReceiver mPermissionReceiver, mBleReceiver;

    /**
     * Address of the device picked during the last scan; the empty string means none. It is
     * cleared when a scan starts and when the link drops, and checkAddress on it is the link test
     * used by writeValue, checkBleState and onWindowFocusChanged.
     */
    private String mBleAddress = "";
    /**
     * Replaced by one of the two OrderSet manufacturer codes when a device is found, and passed to
     * the fragment with each link state change.
     */
    private String mCode = "5a44004c0103";

    /**
     * The connect overlay and its text and progress view are looked up in isAgree and stay null
     * before that.
     */
    private LinearLayout ll_connect;
    private TextView tv_prompt;
    private ProgressView pv_prompt;

    /**
     * Registered in onCreate, before the activity starts, as registerForActivityResult requires; a
     * RESULT_OK from ReminderActivity restarts the scan.
     */
    private ActivityResultLauncher<Intent> mReminderLauncher;

    //语音
    private MusicService mMusicService;
    /**
     * Built on the UI looper in isAgree and wrapped in a Messenger handed to the music service.
     */
    private Handler mHandler;

    /**
     * Sets up the Bluetooth side: the adapter, an A2DP receiver whose listener pauses playback on
     * audio disconnect and mirrors the A2DP playing state, and the BLE service binding. It runs
     * from isAgree when no permission is missing, or from the permission receiver on the first
     * Bluetooth grant.
     */
    private void initPermissions() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mA2dpReceiver = new A2dpReceiver(this);
        mA2dpReceiver.setA2dpListener(new A2dpReceiver.A2dpListener() {
            @Override
            public void onDeviceDisconnected(BluetoothDevice device) {
                pausePlayer();
            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {

            }

            @Override
            public void onDeviceConnecting(BluetoothDevice device) {

            }

            @Override
            public void onDeviceConnectFail(BluetoothDevice device) {

            }

            @Override
            public void onDeviceBonded(BluetoothDevice device) {

            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {

            }

            @Override
            public void onA2dpPlayingStateChange(boolean playing) {
                // Keeps the fragment's play button in step with the A2DP playing state reported by
                // the receiver.
                mMainFragment.changePlayState(playing);
            }

            @Override
            public void onDeviceNone(BluetoothDevice device) {

            }
        });
        mA2dpReceiver.registerReceiver();
        // setPackage keeps the intent explicit to this app; BIND_AUTO_CREATE creates the service
        // if it is not running, and the rest of the BLE setup waits for onServiceConnected.
        Intent serviceIntent = new Intent(this, BleService.class);
        serviceIntent.setPackage(getPackageName());
        bindService(serviceIntent, mBleServiceConnection, Service.BIND_AUTO_CREATE);
    }

    private ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.BleBinder) service).getService();
            // The BLE receiver is registered before the first scan starts, so the scan-started and
            // device-found broadcasts of that scan are not missed.
            initBleReceiver();
            mBleService.startScanDevice(new String[]{OrderSet.mManufactureData});
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the catch keeps the disconnect path going to the null assignment.
            try {
                unregisterReceiver(mBleReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBleService = null;
        }
    };

    /**
     * One receiver handles three actions: the overall permission result, a single granted
     * permission, and the play/pause button of the notification.
     */
    private void initPermissionCallbackReceiver() {
        mPermissionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (PermissionCallback.ACTION_PERMISSION_RESULT.equals(action)) {
                    boolean result = intent.getBooleanExtra(PermissionCallback.EXTRA_PERMISSION_RESULT, false);
                    // On Android 12 and later a negative result ends the app if any of the three
                    // Bluetooth permissions is still missing; checkPermissions returns the missing
                    // ones, so with only BLUETOOTH_SCAN denied the size is 1 and the process is
                    // killed after finish.
                    if (!result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String[] bluetoothPermissions = new String[]{
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_ADVERTISE,
                                Manifest.permission.BLUETOOTH_SCAN,
                        };
                        int missing = PermissionHelper.checkPermissions(MainActivity.this, bluetoothPermissions).size();
                        if (missing > 0) {
                            finish();
                            Process.killProcess(Process.myPid());
                        }
                    }
                } else if (PermissionCallback.ACTION_PERMISSION_OPEN.equals(action)) {
                    String permissionName = intent.getStringExtra(PermissionCallback.EXTRA_PERMISSION);
                    // ACTION_PERMISSION_OPEN names the one permission just granted in
                    // EXTRA_PERMISSION; each branch below reacts to its own permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (Manifest.permission.INTERNET.equals(permissionName)) {
                            checkUpdate();
                        }
                        // The first of the Bluetooth permissions being granted runs initPermissions,
                        // which registers the A2DP receiver and binds the BLE service; later
                        // grants find the receiver in place.
                        if (mA2dpReceiver == null && (Manifest.permission.BLUETOOTH_CONNECT.equals(permissionName) || Manifest.permission.BLUETOOTH_ADVERTISE.equals(permissionName) || Manifest.permission.BLUETOOTH_SCAN.equals(permissionName))) {
                            initPermissions();
                        }
                    }
                    // A location grant restarts the scan if the BLE service is already bound; if
                    // not, binding starts the scan itself.
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionName)) {
                        if (mBleService != null) {
                            mBleService.startScanDevice(new String[]{OrderSet.mManufactureData});
                        }
                    }
                    if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissionName)) {
                        // Loads the list into both the service and the fragment, the same step the
                        // music service connection does when storage was already granted.
                        List<MusicInfo> musicList = MusicInfo.getMusicRecordList();
                        mMusicService.setPlayList(musicList);
                        mMainFragment.updatePlayList(musicList);
                    }
                } else if (NotificationHelper.ACTION_PLAY_PAUSE.equals(action)) {
                    // EXTRA_PLAY_STATE is the state shown when the button was pressed, so true
                    // pauses and false resumes, toggling playback.
                    boolean playState = intent.getBooleanExtra(NotificationHelper.EXTRA_PLAY_STATE, false);
                    if (playState) {
                        pausePlayer();
                    } else {
                        mMainFragment.resumePlayer();
                    }
                }

            }
        };
        IntentFilter permissionIntentFilter = new IntentFilter();
        permissionIntentFilter.addAction(PermissionCallback.ACTION_PERMISSION_RESULT);
        permissionIntentFilter.addAction(PermissionCallback.ACTION_PERMISSION_OPEN);
        permissionIntentFilter.addAction(NotificationHelper.ACTION_PLAY_PAUSE);
        registerAppReceiver(mPermissionReceiver, permissionIntentFilter);
    }

    /**
     * The flag overload exists from API 33; RECEIVER_NOT_EXPORTED stops other apps from sending to
     * these receivers, older versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Turns BleService and system broadcasts into UI and connection steps. It is registered from
     * onServiceConnected, so mBleService is set whenever it runs until the service disconnects.
     */
    private void initBleReceiver() {
        mBleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BleCallback.ACTION_ASK_OPEN_BLUETOOTH.equals(action)) {
                    askOpenBluetooth();
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra counts as STATE_OFF, which takes the finish-and-kill branch.
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if (BluetoothAdapter.STATE_ON == bluetoothState) {
                        // A running classic discovery is cancelled before the BLE scan is
                        // restarted on Bluetooth coming on.
                        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        mBleService.startScanDevice(new String[]{OrderSet.mManufactureData});
                    } else if (BluetoothAdapter.STATE_OFF == bluetoothState) {
                        // Bluetooth being switched off ends the activity and kills the process.
                        finish();
                        Process.killProcess(Process.myPid());
                    }
                } else if (PermissionCallback.ACTION_LOCATION_SERVICE_OPEN.equals(action)) {
                    mBleService.startScanDevice(new String[]{OrderSet.mManufactureData});
                } else if (BleCallback.ACTION_DEVICE_FIND_STARTED.equals(action)) {
                    // Clearing the address at scan start lets the finished branch tell whether
                    // this scan found a device.
                    mBleAddress = "";
                    tv_prompt.setText(R.string.scanning);
                    pv_prompt.start();
                    ll_connect.setVisibility(View.VISIBLE);
                } else if (BleCallback.ACTION_DEVICE_FIND_FINISHED.equals(action)) {
                    // Example: a scan ends without any ACTION_DEVICE_FIND that set an address, so
                    // the overlay is hidden and the no_device toast shows after a 1000 ms delay.
                    if (TextUtils.isEmpty(mBleAddress)) {
                        pv_prompt.stop();
                        ll_connect.setVisibility(View.GONE);
                        ToastUtils.delayedShow(R.string.no_device, 1000);
                    }
                } else if (BleCallback.ACTION_DEVICE_FIND.equals(action)) {
                    // From API 21 a find broadcast carries a ScanResult; older versions get the
                    // device and raw scan record as separate extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ScanResult result = intent.getParcelableExtra(BleCallback.EXTRA_SCAN_RESULT);
                        if (result != null) {
                            BluetoothDevice device = result.getDevice();
                            final byte[] scanRecord = result.getScanRecord().getBytes();
                            // The scan record is hex-encoded in lower case and searched for
                            // mManufactureData_1; a match at index above 0 picks that code, and
                            // every other outcome picks mManufactureData_2.
                            String hex = Convert.bytesToHexString(scanRecord).toLowerCase();
                            int index = hex.indexOf(OrderSet.mManufactureData_1);
                            if (index > 0) {
                                mCode = OrderSet.mManufactureData_1;
                            } else {
                                mCode = OrderSet.mManufactureData_2;
                            }
                            // The first result taken ends the search: its address is kept,
                            // scanning stops, the overlay switches to connecting and a GATT
                            // connection is opened.
                            mBleAddress = device.getAddress();
                            mBleService.stopScanDevice();
                            tv_prompt.setText(R.string.device_connecting);
                            pv_prompt.start();
                            ll_connect.setVisibility(View.VISIBLE);
                            mBleService.connectBle(device.getAddress());
                            mBleService.stopScanDevice();
                        } else {
                            // A find broadcast without a ScanResult carries only a device; any
                            // device other than the chosen one is disconnected.
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if (device != null && !device.getAddress().equals(mBleAddress)) {
                                mBleService.disconnectBle(device.getAddress());
                            }
                        }
                    } else {
                        // Before API 21 both codes are tested in turn, and a record matching
                        // neither is ignored with no connect.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        final byte[] scanRecord = intent.getByteArrayExtra(BleCallback.EXTRA_SCAN_RECORD);
                        if (scanRecord != null) {
                            String hex = Convert.bytesToHexString(scanRecord).toLowerCase();
                            int index = hex.indexOf(OrderSet.mManufactureData_1);
                            if (index > 0) {
                                mCode = OrderSet.mManufactureData_1;
                                mBleAddress = device.getAddress();
                                mBleService.stopScanDevice();
                                tv_prompt.setText(R.string.device_connecting);
                                pv_prompt.start();
                                ll_connect.setVisibility(View.VISIBLE);
                                mBleService.connectBle(device.getAddress());
                            } else {
                                index = hex.indexOf(OrderSet.mManufactureData_2);
                                if (index > 0) {
                                    mCode = OrderSet.mManufactureData_2;
                                    mBleAddress = device.getAddress();
                                    mBleService.stopScanDevice();
                                    tv_prompt.setText(R.string.device_connecting);
                                    pv_prompt.start();
                                    ll_connect.setVisibility(View.VISIBLE);
                                    mBleService.connectBle(device.getAddress());
                                    mBleService.stopScanDevice();
                                }
                            }
                        } else if (device != null && !device.getAddress().equals(mBleAddress)) {
                            mBleService.disconnectBle(device.getAddress());
                        }
                    }
                } else if (BleCallback.ACTION_BLE_STATE_CHANGED.equals(action)) {
                    // 0 is the default when the extra is absent and matches none of the states
                    // handled below.
                    int bleState = intent.getIntExtra(BleCallback.EXTRA_BLE_STATE, 0);
                    final String address = intent.getStringExtra(BleCallback.EXTRA_DEVICE_ADDRESS);
                    // CONNECTED starts GATT service discovery and marks the fragment connected
                    // with the code picked during scanning; notifications can only be enabled
                    // once discovery reports back as DISCOVERY_SERVICE.
                    if (bleState == BleCallback.BLE_STATE_CONNECTED) {
                        // CONNECTED starts service discovery and tells the fragment the link is up
                        // with the code picked during the scan.
                        mBleService.discoverServices(address);
                        mMainFragment.updateBtState(true, mCode);
                    } else if (bleState == BleCallback.BLE_STATE_DISCOVERY_SERVICE) {
                        // Only when notification on FFF1 is enabled is write_synchronize sent,
                        // 2000 ms later on the UI handler; address is final so the Runnable can
                        // capture it.
                        boolean result = mBleService.setCharacteristicNotification(address, OrderSet.FFF0, OrderSet.FFF1, true);
                        if (result) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_synchronize);
                                }
                            }, 2000);
                        }
                        // The overlay is hidden whether or not enabling the notification
                        // succeeded.
                        pv_prompt.stop();
                        ll_connect.setVisibility(View.GONE);
                        // The audio address is derived from the BLE address; when it is neither
                        // bonded nor connected, the system Bluetooth settings open with a toast
                        // asking the user to connect the audio link.
                        String a2dpAddress = Convert.bleToA2dp(address);
                        if (!mA2dpReceiver.checkBondedAddress(a2dpAddress) && !mA2dpReceiver.checkConnectAddress(a2dpAddress)) {
                            Intent i = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(i);
                            ToastUtils.show(R.string.please_connect_audio_bluetooth);
                        }
                    } else if (bleState == BleCallback.BLE_STATE_DISCONNECTED) {
                        // Clearing the address makes the checkAddress test fail, so writeValue and
                        // checkBleState send the user to ReminderActivity until a new device is
                        // chosen.
                        mBleAddress = "";
                        mMainFragment.updateBtState(false, "");
                    } else if (bleState == BleCallback.BLE_STATE_CONNECT_TIMEOUT) {
                        // A timeout only hides the overlay and shows a toast; no new scan or
                        // connect starts here.
                        pv_prompt.stop();
                        ll_connect.setVisibility(View.GONE);
                        ToastUtils.show(R.string.connect_device_time_out);
                    }
                } else if (BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED.equals(action)) {
                    byte[] value = intent.getByteArrayExtra(BleCallback.EXTRA_BLE_VALUE);
                    // The raw characteristic bytes go to the fragment unparsed.
                    mMainFragment.notice(value);
                }
            }
        };
        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction(BleCallback.ACTION_ASK_OPEN_BLUETOOTH);
        bleFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bleFilter.addAction(PermissionCallback.ACTION_LOCATION_SERVICE_OPEN);
        bleFilter.addAction(BleCallback.ACTION_DEVICE_FIND_STARTED);
        bleFilter.addAction(BleCallback.ACTION_DEVICE_FIND_FINISHED);
        bleFilter.addAction(BleCallback.ACTION_DEVICE_FIND);
        bleFilter.addAction(BleCallback.ACTION_BLE_STATE_CHANGED);
        bleFilter.addAction(BleCallback.ACTION_BLE_CHARACTERISTIC_CHANGED);
        registerAppReceiver(mBleReceiver, bleFilter);
    }

    /**
     * Shows the system enable-Bluetooth dialog; the result is not read here, since a later
     * ACTION_STATE_CHANGED with STATE_ON restarts the scan.
     */
    public void askOpenBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(enableBtIntent);
    }

    @Override
    protected void canUpdate() {
        // Posted to the UI thread so the fragment is touched only there, whatever thread calls
        // canUpdate.
        runOnUiThread(new Runnable() {
            public void run() {
                mMainFragment.setUpdateNotice();
            }
        });
    }

    /**
     * Views and the fragment are set up first because the receivers, the handler and the service
     * connection all use them.
     */
    @Override
    protected void isAgree() {
        ll_connect = findViewById(R.id.ll_connect);
        tv_prompt = findViewById(R.id.tv_prompt);
        pv_prompt = findViewById(R.id.pv_prompt);

        ll_connect.setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mMainFragment = new MainFragment();
        transaction.add(R.id.fl_content, mMainFragment, "MainFragment");
        transaction.addToBackStack(null);
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once the
        // activity state is saved.
        transaction.commitAllowingStateLoss();

        initPermissionCallbackReceiver();

        // The handler runs on the UI thread and receives messages from the music service through a
        // Messenger: track info, play state or play mode changed. Errors are
        // swallowed so that a message arriving before the service or fragment is ready cannot
        // crash the app.
        mHandler = new Handler(Looper.myLooper()) {
            public void handleMessage(@NonNull Message msg) {
                try {
                    switch (msg.what) {
                        case MusicUtil.MESSAGE_CURRENT_MUSIC_CHANGED:
                            // The message carries no data; the current track and its info are read
                            // from the service when the message is handled.
                            mMainFragment.updateMusicInfo(mMusicService.getCurrentMusic(), mMusicService.getCurrentMusicInfo());
                            break;
                        case MusicUtil.MESSAGE_PLAY_STATE_CHANGED:
                            mMainFragment.updatePlayState(mMusicService.getPlaying());
                            break;
                        case MusicUtil.MESSAGE_PLAY_MODE_CHANGED:
                            mMainFragment.updatePlayMode(mMusicService.getPlayMode());
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // The music service connection attaches the Messenger and loads the play list once the
        // binding completes.
        Intent serviceIntent = new Intent(this, MusicService.class);
        serviceIntent.setPackage(getPackageName());
        bindService(serviceIntent, mMusicServiceConnection, Service.BIND_AUTO_CREATE);

        //权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The three Android 12 Bluetooth permissions go in one request item; INTERNET gets its
            // own item.
            final String[] bleScanPermissions = {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE};
            ArrayList<PermissionItem> permissionRequests = new ArrayList<>();
            if (!PermissionHelper.checkPermission(this, Manifest.permission.INTERNET)) {
                PermissionItem internetItem = new PermissionItem(new String[]{Manifest.permission.INTERNET});
                internetItem.setPermissionId(this);
                permissionRequests.add(internetItem);
            }
            int bleScan = PermissionHelper.checkPermissions(this, bleScanPermissions).size();
            if (bleScan > 0) {
                PermissionItem bleItem = new PermissionItem(bleScanPermissions);
                bleItem.setPermissionId(this);
                permissionRequests.add(bleItem);
            }
            // When anything is missing, PermissionActivity takes over and its grants come back as
            // ACTION_PERMISSION_OPEN broadcasts, which run checkUpdate and initPermissions;
            // otherwise both run now.
            if (permissionRequests.size() > 0) {
                Intent intent = new Intent(this, PermissionActivity.class);
                intent.putExtra(PermissionActivity.PERMISSION_LIST, permissionRequests);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, 0);
            } else {
                checkUpdate();
                initPermissions();
            }
        } else {
            // Below Android 12 no Bluetooth runtime permission is requested here, so setup starts
            // at once.
            checkUpdate();
            initPermissions();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        //状态栏
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarColor(this, Color.WHITE);
        StatusBarUtil.setStatusBarFontIconDark(this, 3);

        //检测设备支持蓝牙低功耗
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || (bluetoothManager == null)) {
            Intent intent = new Intent(this, CrashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("AUTO_SEND", false);
            intent.putExtra("CRASH", getString(R.string.app_needs_bluetooth_ble_support));
            startActivity(intent);
        } else {
            mReminderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    if (mBleService != null) {
                        mBleService.startScanDevice(new String[]{OrderSet.mManufactureData});
                    }
                }

            });
            if (checkAgree()) {
                isAgree();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMusicService != null && mMusicService.getMessenger() == null) {
            mMusicService.setMessenger(new Messenger(mHandler));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mBleService != null) {
                if (!mBleService.checkAddress(mBleAddress)) {
                    mBleService.startScanDevice(new String[]{OrderSet.mManufactureData});
                    mMainFragment.updateBtState(false, mCode);
                } else {
                    mMainFragment.updateBtState(true, mCode);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (mPermissionReceiver != null) {
                unregisterReceiver(mPermissionReceiver);
            }
            if (mA2dpReceiver != null) {
                unregisterReceiver(mA2dpReceiver);
                // An empty connect address means no A2DP device is connected, so nothing is
                // disconnected.
                if (!mA2dpReceiver.getConnectAddress().equals("")) {
                    mA2dpReceiver.disconnect(mA2dpReceiver.getConnectAddress());
                }
            }
            if (mBleService != null) {
                // The BLE receiver is registered while the service is bound.
                unregisterReceiver(mBleReceiver);
                unbindService(mBleServiceConnection);
            }
            if (mMusicService != null) {
                unbindService(mMusicServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // ll_connect is null until the user has agreed, and on a phone without BLE.
        if (ll_connect != null && ll_connect.getVisibility() == View.VISIBLE) {
            if (mBleService != null && mBleService.isScanning()) {
                mBleService.stopScanDevice();
            }
            pv_prompt.stop();
            ll_connect.setVisibility(View.GONE);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                playNext();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                playLast();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                resumePlayer();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                pausePlayer();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (ll_connect != null && ll_connect.getVisibility() == View.VISIBLE) {
                if (mBleService != null && mBleService.isScanning()) {
                    mBleService.stopScanDevice();
                }
                pv_prompt.stop();
                ll_connect.setVisibility(View.GONE);
                return false;
            } else {
                return moveTaskToBack(true);
            }
        }
        return false;
    }

    @Override
    public boolean writeValue(byte[] value) {
        if (mBleService != null) {
            if (mBleService.checkAddress(mBleAddress)) {
                mBleService.writeCharacteristic(mBleAddress, OrderSet.FFF0, OrderSet.FFF1, value);
                return true;
            }
        }
        Intent intent = new Intent(this, ReminderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mReminderLauncher.launch(intent);
        return false;
    }

    @Override
    public boolean checkBleState() {
        if (mBleService != null) {
            if (mBleService.checkAddress(mBleAddress)) {
                return true;
            } else {
                Intent intent = new Intent(this, ReminderActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mReminderLauncher.launch(intent);
            }
        }
        return false;
    }

    @Override
    public boolean checkA2dpAddress() {
        if (TextUtils.isEmpty(mBleAddress)) {
            return false;
        }
        final String a2dpAddress = Convert.bleToA2dp(mBleAddress);
        return mA2dpReceiver.checkConnectAddress(a2dpAddress);
    }

    //语音播放
    private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
        // The Messenger is set first so later service messages reach the handler. The play list
        // loads only when storage is already granted; otherwise a request starts and the
        // permission receiver loads it on grant.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicService = ((MusicService.MusicServiceBinder) service).getService();
            mMusicService.setMessenger(new Messenger(mHandler));
            mMainFragment.updatePlayMode(mMusicService.getPlayMode());
            if (checkMusicPermission()) {
                List<MusicInfo> musicList = MusicInfo.getMusicRecordList();
                mMusicService.setPlayList(musicList);
                mMainFragment.updatePlayList(musicList);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            mMusicService = null;
        }
    };

    /**
     * With storage missing it opens PermissionActivity with FLAG_ACTIVITY_NEW_TASK and returns
     * false at once, not waiting for the answer.
     */
    private boolean checkMusicPermission() {
        boolean isStorage = PermissionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!isStorage) {
            Intent intent = new Intent(this, PermissionActivity.class);
            ArrayList<PermissionItem> permissionList = new ArrayList<>();
            PermissionItem storageItem = new PermissionItem(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            storageItem.setPermissionId(this);
            permissionList.add(storageItem);
            intent.putExtra(PermissionActivity.PERMISSION_LIST, permissionList);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return false;
        }
        return true;
    }

    @Override
    public boolean getPlaying() {
        if (mMusicService != null) {
            return mMusicService.getPlaying();
        } else {
            return false;
        }
    }

    @Override
    public boolean resumePlayer() {
        if (mMusicService != null && mMusicService.getPlayList().size() > 0) {
            mMusicService.resumePlayer();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void pausePlayer() {
        if (mMusicService != null) {
            mMusicService.pausePlayer();
        }
    }

    @Override
    public void playLast() {
        if (mMusicService != null) {
            mMusicService.playLast();
        }
    }

    @Override
    public void playNext() {
        if (mMusicService != null) {
            mMusicService.playNext();
        }
    }

    @Override
    public void changePlayMode() {
        if (mMusicService != null) {
            mMusicService.changePlayMode();
        }
    }

    @Override
    public void playMusicInfo(int groupIndex, int childIndex) {
        if (mMusicService != null && mMusicService.getPlayList().size() > 0) {
            mMusicService.playMusicInfo(groupIndex, childIndex);
        }
    }

    @Override
    public void updatePlayList(List<MusicInfo> musicList) {
        if (mMusicService != null) {
            mMusicService.setPlayList(musicList);
        }
    }
}

/*
 * Shows a dialog-style screen that lists what the caller still needs and walks the user through
 * granting each item. The items are runtime permissions, location service, all-files access,
 * overlay display, Wi-Fi and a network connection. initIntent fills the pending flags and the
 * permission list, first from the starting intent and later from any intent passed to onNewIntent.
 * Each press of apply opens the system screen for the first pending requirement in a fixed order.
 * A result launcher or the onResume re-check then clears that flag, hides its row and broadcasts
 * the new state inside the app package. When checkFinish finds nothing pending, a success
 * broadcast is sent and the activity finishes; cancel instead sends a failure broadcast describing
 * what is left.
 */
package com.valnera.permission;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.hjq.toast.ToastUtils;
import com.valnera.app.bombay.R;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.update.AskUpdateActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class PermissionActivity extends CrashBaseActivity {

    /**
     * Start-intent extra holding an ArrayList of PermissionItem parcelables. PERMISSION_ARRAY is
     * the key under which cancel reports the permission strings that are still ungranted.
     */
    public static final String PERMISSION_LIST = "PERMISSION_LIST";
    public static final String PERMISSION_ARRAY = "PERMISSION_ARRAY";

    /**
     * Each NEED_* boolean extra turns on one requirement. Its matching _PROMPT string extra, when
     * non-empty, replaces the row's layout text.
     */
    public static final String NEED_LOCATION_SERVICE = "NEED_LOCATION_SERVICE";
    public static final String NEED_LOCATION_SERVICE_PROMPT = "NEED_LOCATION_SERVICE_PROMPT";

    public static final String NEED_ALL_FILE_ACCESS = "NEED_ALL_FILE_ACCESS";
    public static final String NEED_ALL_FILE_ACCESS_PROMPT = "NEED_ALL_FILE_ACCESS_PROMPT";

    public static final String NEED_SYSTEM_ALERT_WINDOW = "NEED_SYSTEM_ALERT_WINDOW";
    public static final String NEED_SYSTEM_ALERT_WINDOW_PROMPT = "NEED_SYSTEM_ALERT_WINDOW_PROMPT";
    /**
     * Int extra compared with SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND. It picks the default prompt
     * and the settings screen that apply opens, and it is echoed in every overlay broadcast.
     */
    public static final String NEED_SYSTEM_ALERT_WINDOW_TYPE = "NEED_SYSTEM_ALERT_WINDOW_TYPE";

    public static final String NEED_WIFI = "NEED_WIFI";
    public static final String NEED_WIFI_PROMPT = "NEED_WIFI_PROMPT";

    public static final String NEED_NETWORK = "NEED_NETWORK";
    public static final String NEED_NETWORK_PROMPT = "NEED_NETWORK_PROMPT";

    private ListView lv_permission;
    private PermissionAdapter mPermissionAdapter;
    private CheckBox cb_no_use_location;
    private PermissionSp mPermissionSp;
    private TextView tv_location;
    private TextView tv_all_file_access;
    private TextView tv_system_alert_window;
    private TextView tv_wifi;
    private TextView tv_network;
    private TextView bt_cancel;
    private TextView bt_apply;
    /**
     * All five launchers are registered in onCreate, because the activity-result library only
     * accepts registration before the activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> mGpsEnableLauncher;
    private ActivityResultLauncher<Intent> mStorageEnableLauncher;
    private ActivityResultLauncher<Intent> mSystemAlertWindowLauncher;
    private ActivityResultLauncher<String[]> mPermissionAskLauncher;
    private ActivityResultLauncher<Intent> mWifiOpenLauncher;

    /**
     * One shared click handler for cancel, apply, the location checkbox and the privacy link,
     * dispatched by view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_cancel:
                    // Cancel reports failure along with the requirement flags that are still set,
                    // so the receiver can tell what was left undone. The permission array is added
                    // only when items remain, so with an empty list that extra is absent.
                    Intent intent = new Intent(PermissionCallback.ACTION_PERMISSION_RESULT);
                    intent.putExtra(PermissionCallback.EXTRA_PERMISSION_RESULT, false);
                    intent.putExtra(NEED_SYSTEM_ALERT_WINDOW, mNeedSystemAlertWindow);
                    intent.putExtra(NEED_LOCATION_SERVICE, mNeedLocationService);
                    intent.putExtra(NEED_ALL_FILE_ACCESS, mNeedAllFileAccess);
                    intent.putExtra(NEED_WIFI, mNeedWifi);
                    if (mPermissionAdapter.getCount() > 0) {
                        intent.putExtra(PERMISSION_ARRAY, mPermissionAdapter.getPermissions());
                    }
                    sendBroadcast(intent);
                    finish();
                    break;

                case R.id.bt_apply:
                    apply();
                    break;

                case R.id.cb_no_use_location:
                    // The checkbox is worded as not using location, so its checked state is stored
                    // inverted. onCreate reads it back the same inverted way.
                    PermissionSp.getInstance(PermissionActivity.this).setAllowLocation(!cb_no_use_location.isChecked());
                    break;

                case R.id.bt_privacy_policy:
                    WebViewDialog webViewDialog = new WebViewDialog(PermissionActivity.this);
                    webViewDialog.setUrl("https://policy.example/#/privacypolicy/6");
                    webViewDialog.show();
                    break;
            }
        }
    };
    /**
     * Each mNeed* flag is true while its requirement is outstanding, and checkFinish needs every
     * one of them false plus an empty adapter. The flags are set only by initIntent and cleared
     * only by the result launchers, the onResume re-check or mNetworkAvailable.
     */
    private boolean mNeedLocationService = false;
    private String mLocationServicePrompt = "";
    private boolean mNeedAllFileAccess = false;
    private String mNeedAllFileAccessPrompt = "";
    private boolean mNeedSystemAlertWindow = false;
    private String mNeedSystemAlertWindowPrompt = "";
    private int mNeedSystemAlertWindowType = 0;
    private boolean mNeedWifi = false;
    private String mNeedWifiPrompt = "";
    private boolean mNeedNetwork = false;
    private String mNeedNetworkPrompt = "";
    /**
     * At most one of these is registered at a time: the receiver below API 21, the callback from
     * API 21 on.
     */
    private BroadcastReceiver mNetworkReceiver = null;
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    /**
     * Run on the UI thread once a network is available: it clears the network requirement and
     * reports success and closes the dialog when nothing else is pending.
     */
    private final Runnable mNetworkAvailable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared even when other requirements keep the dialog open. The network
            // row stays visible until the next onResume, which hides it because the flag is now
            // false.
            mNeedNetwork = false;
            if (checkFinish()) {
                final Intent intent = new Intent(PermissionCallback.ACTION_PERMISSION_RESULT);
                intent.putExtra(PermissionCallback.EXTRA_PERMISSION_RESULT, true);
                sendBroadcast(intent);
                finish();
            }
        }
    };


    /**
     * Registers a single network listener while the network requirement is pending. It is called
     * from initIntent and again on each resume, because onStop removes the listener.
     */
    private void initNetworkReceiver() {
        // A listener still registered is kept; onStop unregisters it and clears the field.
        if (mNetworkReceiver != null || mNetworkCallback != null) {
            return;
        }
        //注冊廣播接聽網路狀態的改變
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Intent statusIntent = new Intent(PermissionCallback.ACTION_NETWORK_STATUS_CHANGED);
                    statusIntent.setPackage(getPackageName());
                    // Connectivity is re-read through PermissionHelper rather than taken from the
                    // broadcast. A change that leaves no usable network is therefore reported as
                    // false and does not clear the requirement.
                    boolean isNetConnect = PermissionHelper.checkNetworkAvailable(PermissionActivity.this);
                    if (isNetConnect) {
                        statusIntent.putExtra(PermissionCallback.EXTRA_NETWORK_STATE, true);
                        sendBroadcast(statusIntent);
                        // Only a connection can clear mNeedNetwork, so only that branch checks
                        // whether the dialog can close.
                        runOnUiThread(mNetworkAvailable);
                    } else {
                        statusIntent.putExtra(PermissionCallback.EXTRA_NETWORK_STATE, false);
                        sendBroadcast(statusIntent);
                    }
                }

            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetworkReceiver, intentFilter);
        } else {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    final Intent statusIntent = new Intent(PermissionCallback.ACTION_NETWORK_STATUS_CHANGED);
                    statusIntent.setPackage(getPackageName());
                    boolean isNetConnect = PermissionHelper.checkNetworkAvailable(PermissionActivity.this);
                    if (isNetConnect) {
                        statusIntent.putExtra(PermissionCallback.EXTRA_NETWORK_STATE, true);
                        sendBroadcast(statusIntent);
                        // The callback runs on a connectivity thread; the flag and the dialog
                        // are handled on the UI thread.
                        runOnUiThread(mNetworkAvailable);
                    } else {
                        statusIntent.putExtra(PermissionCallback.EXTRA_NETWORK_STATE, false);
                        sendBroadcast(statusIntent);
                    }
                }
            };
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // API 26 and above track the default network, and API 21–25 register a default-built
            // NetworkRequest. If a matching network is already up, onAvailable is delivered
            // shortly after registration, so the requirement can clear without any user action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkRequest request = new NetworkRequest.Builder().build();
                connectivityManager.registerNetworkCallback(request, mNetworkCallback);
            }
        }
    }

    /**
     * Merges an intent into the current state. A requirement that is already pending is skipped,
     * so a later intent can add requirements but cannot drop or re-prompt one that is outstanding.
     * For example, with location pending and a new intent carrying NEED_LOCATION_SERVICE false,
     * location stays pending and its row stays visible.
     */
    private void initIntent(Intent intent) {
        // A null intent leaves every flag, row and the list untouched.
        if (intent != null) {
            if (!mNeedLocationService) {
                mNeedLocationService = intent.getBooleanExtra(NEED_LOCATION_SERVICE, false);
                if (mNeedLocationService) {
                    mLocationServicePrompt = intent.getStringExtra(NEED_LOCATION_SERVICE_PROMPT);
                    // A missing or empty prompt keeps whatever text the row already shows,
                    // normally the layout default.
                    if (!TextUtils.isEmpty(mLocationServicePrompt)) {
                        tv_location.setText(mLocationServicePrompt);
                    }
                    tv_location.setVisibility(View.VISIBLE);
                } else {
                    tv_location.setVisibility(View.GONE);
                }
            }

            if (!mNeedAllFileAccess) {
                mNeedAllFileAccess = intent.getBooleanExtra(NEED_ALL_FILE_ACCESS, false);
                if (mNeedAllFileAccess) {
                    mNeedAllFileAccessPrompt = intent.getStringExtra(NEED_ALL_FILE_ACCESS_PROMPT);
                    if (!TextUtils.isEmpty(mNeedAllFileAccessPrompt)) {
                        tv_all_file_access.setText(mNeedAllFileAccessPrompt);
                    }
                    tv_all_file_access.setVisibility(View.VISIBLE);
                } else {
                    tv_all_file_access.setVisibility(View.GONE);
                }
            }

            if (!mNeedSystemAlertWindow) {
                mNeedSystemAlertWindow = intent.getBooleanExtra(NEED_SYSTEM_ALERT_WINDOW, false);
                // The type is read together with the flag and is 0 when the extra is missing. When
                // no prompt is given, it chooses between the two built-in overlay texts.
                mNeedSystemAlertWindowType = intent.getIntExtra(NEED_SYSTEM_ALERT_WINDOW_TYPE, 0);
                if (mNeedSystemAlertWindow) {
                    mNeedSystemAlertWindowPrompt = intent.getStringExtra(NEED_SYSTEM_ALERT_WINDOW_PROMPT);
                    if (!TextUtils.isEmpty(mNeedSystemAlertWindowPrompt)) {
                        tv_system_alert_window.setText(mNeedSystemAlertWindowPrompt);
                    } else {
                        if (mNeedSystemAlertWindowType == PermissionCallback.SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND) {
                            tv_system_alert_window.setText(R.string.requires_display_window_in_background);
                        } else {
                            tv_system_alert_window.setText(R.string.requires_display_float_window);
                        }
                    }
                    tv_system_alert_window.setVisibility(View.VISIBLE);
                } else {
                    tv_system_alert_window.setVisibility(View.GONE);
                }
            }

            if (!mNeedWifi) {
                mNeedWifi = intent.getBooleanExtra(NEED_WIFI, false);
                if (mNeedWifi) {
                    mNeedWifiPrompt = intent.getStringExtra(NEED_WIFI_PROMPT);
                    if (!TextUtils.isEmpty(mNeedWifiPrompt)) {
                        tv_wifi.setText(mNeedWifiPrompt);
                    }
                    tv_wifi.setVisibility(View.VISIBLE);
                } else {
                    tv_wifi.setVisibility(View.GONE);
                }
            }

            if (!mNeedNetwork) {
                mNeedNetwork = intent.getBooleanExtra(NEED_NETWORK, false);
                if (mNeedNetwork) {
                    // The listener is registered as soon as this requirement turns on, before the
                    // row is even shown. onResume registers it again after each onStop.
                    initNetworkReceiver();
                    mNeedNetworkPrompt = intent.getStringExtra(NEED_NETWORK_PROMPT);
                    if (!TextUtils.isEmpty(mNeedNetworkPrompt)) {
                        tv_network.setText(mNeedNetworkPrompt);
                    }
                    tv_network.setVisibility(View.VISIBLE);
                } else {
                    tv_network.setVisibility(View.GONE);
                }
            }

            // Items are appended on every call with a non-null intent. The list's visibility
            // follows the adapter's total, which includes items kept from earlier intents.
            ArrayList<PermissionItem> permissionList = intent.getParcelableArrayListExtra(PERMISSION_LIST);
            mPermissionAdapter.addPermissions(permissionList);
            if (mPermissionAdapter.getCount() == 0) {
                lv_permission.setVisibility(View.GONE);
            } else {
                lv_permission.setVisibility(View.VISIBLE);
            }

            // The opt-out checkbox appears only while some listed item carries that string
            // resource.
            if (mPermissionAdapter.containPermissions(R.string.scan_bluetooth_device_and_location)) {
                cb_no_use_location.setVisibility(View.VISIBLE);
            } else {
                cb_no_use_location.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog);
        // Full width but content height, so the screen sits as a dialog rather than filling the
        // display.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        lv_permission = findViewById(R.id.lv_permission);
        mPermissionAdapter = new PermissionAdapter();
        lv_permission.setAdapter(mPermissionAdapter);

        cb_no_use_location = findViewById(R.id.cb_no_use_location);
        cb_no_use_location.setOnClickListener(mOnClickListener);
        mPermissionSp = PermissionSp.getInstance(this);
        // Restores the stored choice, inverted to match the click handler.
        cb_no_use_location.setChecked(!mPermissionSp.getAllowLocation());

        tv_all_file_access = findViewById(R.id.tv_all_file_access);
        tv_location = findViewById(R.id.tv_location);
        tv_system_alert_window = findViewById(R.id.tv_system_alert_window);
        tv_wifi = findViewById(R.id.tv_wifi);
        tv_network = findViewById(R.id.tv_network);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(mOnClickListener);
        bt_apply = findViewById(R.id.bt_apply);
        bt_apply.setOnClickListener(mOnClickListener);

        // Each settings launcher ignores the result code and re-reads the real system state.
        // Results are delivered before onResume, so a flag cleared here is seen by the checkFinish
        // at the end of onResume.
        mGpsEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            final Intent intent = new Intent(PermissionCallback.ACTION_LOCATION_SERVICE_OPEN);
            intent.setPackage(getPackageName());
            if (PermissionHelper.checkLocation(this)) {
                tv_location.setVisibility(View.GONE);
                mNeedLocationService = false;
                intent.putExtra(PermissionCallback.EXTRA_LOCATION_SERVICE_STATE, true);
            } else {
                intent.putExtra(PermissionCallback.EXTRA_LOCATION_SERVICE_STATE, false);
            }
            sendBroadcast(intent);
        });

        mStorageEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Below API 30 the result is ignored and nothing is broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Intent intent = new Intent(PermissionCallback.ACTION_ALL_FILE_ACCESS_OPEN);
                intent.setPackage(getPackageName());
                if (Environment.isExternalStorageManager()) {
                    tv_all_file_access.setVisibility(View.GONE);
                    mNeedAllFileAccess = false;
                    intent.putExtra(PermissionCallback.EXTRA_ALL_FILE_ACCESS_STATE, true);
                } else {
                    intent.putExtra(PermissionCallback.EXTRA_ALL_FILE_ACCESS_STATE, false);
                }
                sendBroadcast(intent);
            }
        });

        mSystemAlertWindowLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            final Intent intent = new Intent(PermissionCallback.ACTION_SYSTEM_ALERT_WINDOW_OPEN);
            intent.setPackage(getPackageName());
            intent.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_TYPE, mNeedSystemAlertWindowType);
            intent.setAction(PermissionCallback.ACTION_SYSTEM_ALERT_WINDOW_OPEN);
            // Below API 23 there is no overlay check, so the permission is treated as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                intent.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_STATE, false);
            } else {
                tv_system_alert_window.setVisibility(View.GONE);
                mNeedSystemAlertWindow = false;
                intent.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_STATE, true);
            }
            sendBroadcast(intent);
        });

        mWifiOpenLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            final Intent intent = new Intent(PermissionCallback.ACTION_WIFI_OPEN);
            intent.setPackage(getPackageName());
            if (PermissionHelper.checkWifiStatus(this)) {
                tv_wifi.setVisibility(View.GONE);
                mNeedWifi = false;
                intent.putExtra(PermissionCallback.EXTRA_WIFI_STATE, true);
            } else {
                intent.putExtra(PermissionCallback.EXTRA_WIFI_STATE, false);
            }
            sendBroadcast(intent);
        });

        // Entries are checked in the map's iteration order. Each granted entry posts an
        // ACTION_PERMISSION_OPEN broadcast, and the first denied one shows a toast, opens the
        // vendor settings page and stops the loop. For example, {A granted, B denied, C granted}
        // broadcasts A only. List items are removed later by the onResume re-check, not here.
        mPermissionAskLauncher = registerForActivityResult(new
                ActivityResultContracts.RequestMultiplePermissions(), map -> {
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                if (!entry.getValue()) {
                    String manufacturer = Build.MANUFACTURER.toLowerCase();
                    ToastUtils.show(R.string.allow_permissions);
                    goIntentSetting(manufacturer);
                    break;
                }
                // The entry is captured by the Runnable, so its key is read when the broadcast is
                // built on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent(PermissionCallback.ACTION_PERMISSION_OPEN);
                        intent.putExtra(PermissionCallback.EXTRA_PERMISSION, entry.getKey());
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                });
            }
        });

        // Runs after the views and launchers exist, because initIntent sets row texts and
        // visibility and may register the network listener.
        initIntent(getIntent());

        TextView bt_privacy_policy = findViewById(R.id.bt_privacy_policy);
        bt_privacy_policy.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume directly follows onCreate, whose initIntent already laid out the rows.
        // The re-check therefore runs from the second resume on, after returning from a settings
        // screen or the permission dialog.
        if (!mFirstStart) {
            if (mPermissionAdapter.getCount() > 0) {
                // An item leaves the list as soon as any one of its permissions is granted, and
                // only that permission is broadcast. For example, an item holding P1 and P2 with
                // only P2 granted is removed with a single broadcast for P2.
                Iterator<PermissionItem> iterator = mPermissionAdapter.getList().iterator();
                while (iterator.hasNext()) {
                    PermissionItem item = iterator.next();
                    for (final String permission : item.getPermissions()) {
                        if (PermissionHelper.checkPermission(PermissionActivity.this, permission)) {
                            iterator.remove();
                            final Intent intent = new Intent(PermissionCallback.ACTION_PERMISSION_OPEN);
                            intent.putExtra(PermissionCallback.EXTRA_PERMISSION, permission);
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                            break;
                        }
                    }
                }
                // The list and the location opt-out checkbox are hidden only once every item is
                // gone.
                if (mPermissionAdapter.getCount() == 0) {
                    lv_permission.setVisibility(View.GONE);
                    cb_no_use_location.setVisibility(View.GONE);
                }
            } else {
                lv_permission.setVisibility(View.GONE);
            }

            // Background display is only re-checked for type 1 on the two manufacturers that
            // goIntentSetting sends to their own settings pages. Other cases rely on the overlay
            // launcher result to clear the flag, and the row stays while it is pending.
            if (mNeedSystemAlertWindow) {
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                if (mNeedSystemAlertWindowType == PermissionCallback.SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND && ("xiaomi".equals(manufacturer) || "vivo".equals(manufacturer)) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    if (PermissionHelper.checkDisplayWindowInBackground(this)) {
                        mNeedSystemAlertWindow = false;
                        tv_system_alert_window.setVisibility(View.GONE);
                        final Intent intent = new Intent(PermissionCallback.ACTION_SYSTEM_ALERT_WINDOW_OPEN);
                        intent.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_TYPE, mNeedSystemAlertWindowType);
                        intent.setPackage(getPackageName());
                        intent.putExtra(PermissionCallback.EXTRA_SYSTEM_ALERT_WINDOW_STATE, true);
                        sendBroadcast(intent);
                    }
                }
                if (!TextUtils.isEmpty(mNeedSystemAlertWindowPrompt)) {
                    tv_system_alert_window.setText(mNeedSystemAlertWindowPrompt);
                }
                tv_system_alert_window.setVisibility(View.VISIBLE);
            } else {
                tv_system_alert_window.setVisibility(View.GONE);
            }

            if (mNeedAllFileAccess) {
                if (!TextUtils.isEmpty(mNeedAllFileAccessPrompt)) {
                    tv_all_file_access.setText(mNeedAllFileAccessPrompt);
                }
                tv_all_file_access.setVisibility(View.VISIBLE);
            } else {
                tv_all_file_access.setVisibility(View.GONE);
            }

            if (mNeedWifi) {
                if (!TextUtils.isEmpty(mNeedWifiPrompt)) {
                    tv_wifi.setText(mNeedWifiPrompt);
                }
                tv_wifi.setVisibility(View.VISIBLE);
            } else {
                tv_wifi.setVisibility(View.GONE);
            }

            if (mNeedLocationService) {
                if (!TextUtils.isEmpty(mLocationServicePrompt)) {
                    tv_location.setText(mLocationServicePrompt);
                }
                tv_location.setVisibility(View.VISIBLE);
            } else {
                tv_location.setVisibility(View.GONE);
            }

            // Re-registers the listener that onStop removed, as long as no connection has cleared
            // the requirement yet.
            if (mNeedNetwork) {
                initNetworkReceiver();

                if (!TextUtils.isEmpty(mNeedNetworkPrompt)) {
                    tv_network.setText(mNeedNetworkPrompt);
                }
                tv_network.setVisibility(View.VISIBLE);
            } else {
                tv_network.setVisibility(View.GONE);
            }
        }
        // Cleared after the first pass so every later resume runs the re-check.
        mFirstStart = false;

        // Runs on every resume, including the first. An intent with no requirements and no
        // permissions therefore finishes immediately with a success broadcast.
        if (checkFinish()) {
            final Intent intent = new Intent(PermissionCallback.ACTION_PERMISSION_RESULT);
            intent.putExtra(PermissionCallback.EXTRA_PERMISSION_RESULT, true);
            sendBroadcast(intent);
            finish();
        }
    }

    private boolean mFirstStart = true;

    @Override
    public void onStart() {
        super.onStart();
        // When mCrashApplication reports an AskUpdateActivity as existing, that screen is started
        // again over this one with a fade-in.
        if (mCrashApplication.isExist(AskUpdateActivity.class)) {
            Intent intent = new Intent(this, AskUpdateActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    @Override
    public void onStop() {
        // An unregister failure is only printed, so super.onStop still runs. Each field is nulled
        // after a successful unregister, so initNetworkReceiver registers a fresh listener on the
        // next resume.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mNetworkReceiver != null) {
                    unregisterReceiver(mNetworkReceiver);
                    mNetworkReceiver = null;
                }
            } else {
                if (mNetworkCallback != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.unregisterNetworkCallback(mNetworkCallback);
                    mNetworkCallback = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent before it is merged into the pending
        // state.
        setIntent(intent);
        initIntent(getIntent());
    }

    /**
     * True only when every requirement flag is false and the permission list is empty. Callers
     * then send the success broadcast and finish.
     */
    private boolean checkFinish() {
        return !mNeedLocationService && !mNeedAllFileAccess && !mNeedSystemAlertWindow && !mNeedWifi && !mNeedNetwork && mPermissionAdapter.getCount() == 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press is consumed and onBackPressed does nothing. The screen closes only
        // through cancel, the success path or the system.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void finish() {
        // The fade-out applies to every finish path, both cancel and success.
        super.finish();
        overridePendingTransition(R.anim.fade_out, 0);
    }

    /**
     * Opens this app's system details page in a new task. It is the fallback for every
     * vendor-specific settings page.
     */
    private void systemConfig() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    // 打开各厂商的权限设置页，失败时回退到系统应用详情页
    private void goIntentSetting(String manufacturer) {
        // Each manufacturer branch starts an explicit component from that vendor. When the
        // component is absent, startActivity throws and the outer catch opens the app details page
        // instead. The first branch tries two editor classes before falling back on its own.
        try {
            if ("xiaomi".equals(manufacturer)) {
                try {
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", getPackageName());
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", getPackageName());
                        startActivity(intent);
                    } catch (Exception editorException) {
                        systemConfig();
                    }
                }
            } else if ("oppo".equals(manufacturer)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", getPackageName());
                ComponentName comp = new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity");
                intent.setComponent(comp);
                startActivity(intent);
            } else if ("huawei".equals(manufacturer)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", getPackageName());
                ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
                intent.setComponent(comp);
                startActivity(intent);
            } else if ("meizu".equals(manufacturer)) {
                Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", getPackageName());
                startActivity(intent);
            } else if ("lg".equals(manufacturer)) {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", getPackageName());
                ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity");
                intent.setComponent(comp);
                startActivity(intent);
            } else if ("letv".equals(manufacturer)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", getPackageName());
                ComponentName comp = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps");
                intent.setComponent(comp);
                startActivity(intent);
            } else if ("sony".equals(manufacturer)) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", getPackageName());
                ComponentName comp = new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity");
                intent.setComponent(comp);
                startActivity(intent);
            } else if ("vivo".equals(manufacturer)) {
                Intent intent = new Intent();
                // Certain Build.MODEL substrings choose a different permission activity that also
                // takes a tab extra. All other models of this manufacturer use the detail activity
                // with its own action.
                if ((Build.MODEL.contains("Y85") && !Build.MODEL.contains("Y85A")) || Build.MODEL
                        .contains("vivo Y53L")) { // Y85,Y53L
                    intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity" +
                            ".PurviewTabActivity");
                    intent.putExtra("packagename", getPackageName());
                    intent.putExtra("tabId", "1");
                    startActivity(intent);
                } else {
                    intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager" +
                            ".activity.SoftPermissionDetailActivity");
                    intent.setAction("secure.intent.action.softPermissionDetail");
                    intent.putExtra("packagename", getPackageName());
                    startActivity(intent);
                }
            } else {
                // An unrecognised manufacturer gets the same app details intent that systemConfig
                // builds.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        } catch (Exception e) {
            systemConfig();
        }
    }

    /**
     * Handles one requirement per press, in this priority: runtime permissions, overlay, location
     * service, all-files access, Wi-Fi, network. For example, with permissions and Wi-Fi both
     * pending, the first press requests the permissions. Only after onResume has emptied the list
     * does a later press open Wi-Fi settings.
     */
    private void apply() {
        if (mPermissionAdapter.getCount() > 0) {
            String[] permissions = mPermissionAdapter.getPermissions();
            mPermissionAskLauncher.launch(permissions);
        } else if (mNeedSystemAlertWindow) {
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            // For the in-background type on these two manufacturers no launcher is used. The flag
            // is cleared only by the manufacturer-specific check in onResume.
            if (("xiaomi".equals(manufacturer) || "vivo".equals(manufacturer)) && mNeedSystemAlertWindowType == PermissionCallback.SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND) {
                goIntentSetting(manufacturer);
                ToastUtils.show(R.string.allow_permissions);
            } else {
                // Every other overlay case goes through the launcher, whose result clears the flag
                // once drawing over other apps is allowed.
                final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                mSystemAlertWindowLauncher.launch(intent);
            }
        } else if (mNeedLocationService) {
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mGpsEnableLauncher.launch(intent);
        } else if (mNeedAllFileAccess) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            mStorageEnableLauncher.launch(intent);
        } else if (mNeedWifi) {
            final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            mWifiOpenLauncher.launch(intent);
        } else if (mNeedNetwork) {
            // Started without a launcher, so returning from this screen changes nothing directly.
            // Only the network listener clears the requirement.
            final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
        }
    }
}

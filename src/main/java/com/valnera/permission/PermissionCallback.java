/*
 * Defines intent action names and their extra keys for broadcasts about permission and
 * system-setting results, plus two integer codes, with no behaviour of its own. Each ACTION_
 * constant is declared next to the EXTRA_ constant or constants that name the values its broadcast
 * carries.
 */
package com.valnera.permission;

public class PermissionCallback {

    // 权限通过
    public static final String ACTION_PERMISSION_RESULT = "com.valnera.permission.action.PERMISSION_RESULT";
    public static final String EXTRA_PERMISSION_RESULT = "com.valnera.permission.extra.PERMISSION_RESULT";

    // 打开所有文件的访问权限的结果回调
    public static final String ACTION_ALL_FILE_ACCESS_OPEN = "com.valnera.permission.action.ALL_FILE_ACCESS_OPEN";
    public static final String EXTRA_ALL_FILE_ACCESS_STATE = "com.valnera.permission.extra.ALL_FILE_ACCESS_STATE";

    // 权限开启的回调
    public static final String ACTION_PERMISSION_OPEN = "com.valnera.permission.action.PERMISSION_OPEN";
    public static final String EXTRA_PERMISSION = "com.valnera.permission.extra.PERMISSION";


    /**
     * Int codes 0 and 1 that tell the floating-window case apart from the background-display case.
     */
    public static final int SYSTEM_ALERT_WINDOW_TYPE_FLOAT_WINDOW = 0;

    public static final int SYSTEM_ALERT_WINDOW_TYPE_IN_BACKGROUND = 1;

    public static final String ACTION_SYSTEM_ALERT_WINDOW_OPEN = "com.valnera.permission.action.SYSTEM_ALERT_WINDOW_OPEN";
    public static final String EXTRA_SYSTEM_ALERT_WINDOW_TYPE = "com.weaker.permission.extra.SYSTEM_ALERT_WINDOW_TYPE";
    public static final String EXTRA_SYSTEM_ALERT_WINDOW_STATE = "com.valnera.permission.extra.SYSTEM_ALERT_WINDOW_STATE";

    public static final String ACTION_LOCATION_SERVICE_OPEN = "com.valnera.permission.action.LOCATION_SERVICE_OPEN";
    public static final String EXTRA_LOCATION_SERVICE_STATE = "com.valnera.permission.extra.LOCATION_SERVICE_STATE";

    public static final String ACTION_WIFI_OPEN = "com.valnera.permission.action.WIFI_OPEN";
    public static final String EXTRA_WIFI_STATE = "com.valnera.permission.extra.WIFI_STATE";

    /**
     * Action and extra for network state changes, declared alongside the permission results.
     */
    public static final String ACTION_NETWORK_STATUS_CHANGED = "com.valnera.permission.action.NETWORK_STATUS_CHANGED";
    public static final String EXTRA_NETWORK_STATE = "com.valnera.permission.extra.NETWORK_STATE";


}

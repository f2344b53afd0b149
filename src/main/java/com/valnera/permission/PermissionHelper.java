/*
 * Provides static checks of runtime permissions and device settings, each reading the current
 * system state on every call without caching. Permission checks treat devices below Android M as
 * fully granted, because permissions there are granted at install time.
 * checkDisplayWindowInBackground picks a strategy from the lower-cased manufacturer string. It
 * uses one of two vendor-specific probes, or otherwise the overlay permission.
 */
package com.valnera.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /***
     * 判断是否具备权限
     */
    public static List<String> checkPermissions(Context context, String[] permissions) {
        // Collects only the denied permissions, in input order; an empty result means nothing to
        // request, which is always the case below M.
        List<String> needPermissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                try {
                    if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                        needPermissions.add(permission);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return needPermissions;
    }

    /**
     * 检查权限
     */
    public static boolean checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断定位相关权限是否开启
     *
     */
    public static boolean checkLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //是否开启GPS
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //是否开启网络定位
        boolean isNetWorkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either provider is on, so network-only location counts as enabled.
        return isGpsEnabled || isNetWorkEnabled;
    }

    /**
     * 判断GPS是否开启
     */
    public static boolean checkGPS(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //是否开启GPS
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * @brief: 是否需要打开所有文件的访问权限
     * @return:
     */
    public static boolean checkNeedAllFileAccess(Context context) {
        // All-files access exists only from Android R, so older versions never need it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return !Environment.isExternalStorageManager();
        } else {
            return false;
        }
    }

    /**
     * 是否可以后台弹出窗口
     */
    public static boolean checkDisplayWindowInBackground(Context context) {
        String brand = android.os.Build.MANUFACTURER;
        // Lower-casing lets the case labels match however the manufacturer string is capitalised.
        brand = brand.toLowerCase();
        switch (brand) {
            case "xiaomi":
                try {
                    AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    // The operation code is passed unchanged to checkOp, which is reached by
                    // reflection.
                    int op = 10021;
                    Method method = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
                    // Outside a binder call getCallingUid returns this process's own uid, so the
                    // check applies to this app.
                    Integer result = (Integer) method.invoke(ops, op, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
                    if (result == AppOpsManager.MODE_ALLOWED) {
                        return true;
                    }
                } catch (Exception e) {
                }
                // Any reflection failure, or a mode other than MODE_ALLOWED, yields false for this
                // manufacturer.
                return false;

            case "vivo":
                String pkgName = context.getPackageName(); // 读取本软件的权限
                Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
                String selection = "pkgname = ?";
                String[] selectionArgs = new String[]{pkgName};
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int currentstate = cursor.getInt(cursor.getColumnIndexOrThrow("currentstate"));
                            cursor.close();
                            return currentstate != 1;// 0为打开，1为不打开
                        }
                        cursor.close();
                    }
                    // A null cursor or no row for this package counts as allowed.
                    return true;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    // 查询失败时按允许处理
                    return true;
                }
            default:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // For other manufacturers, background display follows the overlay permission,
                    // which is taken as granted below M.
                    return Settings.canDrawOverlays(context);
                } else {
                    return true;
                }

        }
    }

    /**
     * 检查wifi是否打开
     */
    public static boolean checkWifiStatus(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * 检测网络是否可用
     */
    public static boolean checkNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline.
        if (connectivityManager == null) {
            return false;
        } else {
            // Walks every network and returns true at the first one in CONNECTED state; connecting
            // or suspended networks do not count.
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0) {
                for (int i = 0; i < networkInfo.length; i++) {
                    System.out.println(i + "状态" + networkInfo[i].getState());
                    System.out.println(i + "类型" + networkInfo[i].getTypeName());
                    // 判断当前网络状态是否为连接状态
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}

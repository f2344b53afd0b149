/*
 * Persists a longitude, a latitude and a location-allowed flag in the private "config" preferences
 * file, writing each value synchronously with commit. Doubles are stored as their raw 64-bit
 * pattern in a long, since preferences have no double type. getInstance keeps one shared instance
 * built from the first Context passed; later Contexts are ignored.
 */
package com.valnera.permission;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionSp {
    public static final String LONGITUDE = "LONGITUDE";
    public static final String LATITUDE = "LATITUDE";
    public static final String ALLOW_LOCATION = "ALLOW_LOCATION";

    private static PermissionSp instance;
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public static synchronized PermissionSp getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionSp(context);
        }
        return instance;
    }

    /**
     * The constructor is public, so instances can also be made outside getInstance; all of them
     * read the same file.
     */
    public PermissionSp(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public double getLongitude() {
        // The default 0 decodes to 0.0, so an unset coordinate reads as zero.
        return Double.longBitsToDouble(mSharedPreferences.getLong(LONGITUDE, 0));
    }

    public void setLongitude(double longitude) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Storing the raw bits returns exactly the same double when read back.
        editor.putLong(LONGITUDE,Double.doubleToRawLongBits(longitude));
        // commit writes before returning, unlike apply.
        editor.commit();
    }

    public double getLatitude() {
        return Double.longBitsToDouble(mSharedPreferences.getLong(LATITUDE, 0));
    }

    public void setLatitude(double latitude) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(LATITUDE,Double.doubleToRawLongBits(latitude));
        editor.commit();
    }

    public boolean getAllowLocation() {
        // Location counts as allowed until it is explicitly set to false.
        return mSharedPreferences.getBoolean(ALLOW_LOCATION, true);
    }

    public void setAllowLocation(boolean allowLocation) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(ALLOW_LOCATION, allowLocation);
        editor.commit();
    }
}

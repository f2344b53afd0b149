/*
 * Keeps the update and agreement settings in the private SharedPreferences file "config", reached
 * through a lazily created shared instance. Getters return fixed defaults for keys never written,
 * and each setter commits its single value synchronously.
 */
package com.valnera.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnera.app.bombay.BuildConfig;

public class UpdateSp {

    private static UpdateSp instance = null;
    public static final String NOTICE_UPDATE = "NOTICE_UPDATE";                 //boolean 更新提示,有新版本是否提示用户更新,默认true
    public static final String LATEST_VERSION = "LATEST_VERSION";               //string  最新版本
    public static final String UPDATE_NETWORK = "UPDATE_NETWORK";               //string  更新通道
    public static final String AGREE = "AGREE";                                 //boolean 同意用户协议,默认false

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * Synchronized so that concurrent first calls create one instance. The context from the first
     * call is kept, and later context arguments are ignored.
     */
    public static synchronized UpdateSp getInstance(Context context){
        if(instance==null){
            instance = new UpdateSp(context);
        }
        return instance;
    }

    public UpdateSp(Context context){
        mContext = context;
        mSharedPreferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public boolean getNoticeUpdate(){
        // Defaults to true, so an update notice is shown until the user turns it off.
        return mSharedPreferences.getBoolean(NOTICE_UPDATE, true);
    }

    public void setNoticeUpdate(boolean notice){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(NOTICE_UPDATE, notice);
        // commit blocks until the write finishes; its success result is not checked.
        editor.commit();
    }

    public String getLatestVersion(){
        // The default, this build's version, matches the threshold in
        // UpdateHelper.checkUrlVersion. A fresh install therefore always queries the server.
        return mSharedPreferences.getString(LATEST_VERSION, BuildConfig.VERSION_NAME);
    }

    public void setLatestVersion(String version){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(LATEST_VERSION, version);
        editor.commit();
    }

    public String getUpdateNetwork(){
        // Returns "Google" when no channel has ever been stored.
        return mSharedPreferences.getString(UPDATE_NETWORK, "Google");
    }

    public void setAgree(boolean agree){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(AGREE, agree);
        editor.commit();
    }

    public boolean getAgree(){
        // Defaults to false, so checkAgree opens AgreeActivity until true is stored.
        return mSharedPreferences.getBoolean(AGREE, false);
    }
}

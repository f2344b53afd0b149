/*
 * Performs update checks for UpdateActivity: a network probe, a license check that asks the server
 * whether the Android app is enabled, and a version check against the latest version stored in
 * UpdateSp. Both server checks read a JSON body on a new thread. They report back only through
 * mMessenger, as MESSAGE_CHECK_ENABLE or MESSAGE_NOTICE_UPDATE with a Boolean in obj.
 * compareVersion orders dotted numeric versions and decides both whether to query the server and
 * whether the reply is newer. Two further methods open the app's store page, one in the Play Store
 * app and one through any web handler.
 */
package com.valnera.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.valnera.app.bombay.BuildConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateHelper {
    /**
     * Message codes that UpdateActivity's handler switches on; obj always carries the Boolean
     * result.
     */
    public final static int MESSAGE_CHECK_ENABLE = 0;
    public final static int MESSAGE_NOTICE_UPDATE = 1;

    private final Context mContext;
    private final UpdateSp mUpdateSp;
    private final Messenger mMessenger;

    public UpdateHelper(Context context, Messenger messenger){
        mContext = context;
        mUpdateSp = UpdateSp.getInstance(context);
        mMessenger = messenger;
    }

    /**
     * True when any active network is reported, whether or not it is connected; a missing service
     * or any exception gives false.
     */
    public boolean checkNetWork(){
        boolean isNetWorked = false;
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if(networkInfo!=null){
                isNetWorked = true;
            }
        }catch(Exception e){
        }
        return isNetWorked;
    }

    /**
     * Sends one false when the body has no data object, cannot be parsed, or the request throws.
     * It sends nothing when data lacks androidEnable.
     */
    public void checkLicense(final String url){
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                HttpURLConnection httpUrlConnection = null;
                InputStream inputStream = null;
                BufferedReader bufferedReader = null;
                try {
                    httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
                    httpUrlConnection.setRequestMethod("GET");
                    httpUrlConnection.setDoInput(true);
                    // Only a read timeout is set, so a stall while reading the body ends after
                    // 2000 ms.
                    httpUrlConnection.setReadTimeout(2000);
                    inputStream = httpUrlConnection.getInputStream();
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined without separators, which JSON parsing tolerates.
                        stringBuilder.append(line);
                    }
                    JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                    if (jsonObject.has("data")) {
                        JSONObject json = jsonObject.getJSONObject("data");
                        if (json.has("androidEnable")) {
                            // Only the string "1" counts as enabled; any other value of
                            // androidEnable sends false.
                            if ("1".equals(json.getString("androidEnable"))) {
                                Message message = Message.obtain();
                                message.what = MESSAGE_CHECK_ENABLE;
                                message.obj = true;
                                mMessenger.send(message);
                            } else {
                                Message message = Message.obtain();
                                message.what = MESSAGE_CHECK_ENABLE;
                                message.obj = false;
                                mMessenger.send(message);
                            }
                        }
                    }
                else {
                        Message message = Message.obtain();
                        message.what = MESSAGE_CHECK_ENABLE;
                        message.obj = false;
                        mMessenger.send(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Message message = Message.obtain();
                        message.what = MESSAGE_CHECK_ENABLE;
                        message.obj = false;
                        mMessenger.send(message);
                    } catch (Exception e1) {
                    }
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (httpUrlConnection != null) {
                            httpUrlConnection.disconnect();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The server is queried only while the stored latest version is at most this build's version.
     * For example, with "1.13" both stored and built, compareVersion gives 0, so the server is
     * queried. Once a newer version such as "1.14" is stored, the stored notice preference is sent
     * instead, and no request is made.
     */
    public void checkUrlVersion(final String url){
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    // The message is obtained before the branch but is sent only on the paths
                    // below. A reply that is not newer, a body without data or androidVersion, or
                    // any exception sends nothing, so canUpdate is not called.
                    Message message = Message.obtain();
                    message.what = MESSAGE_NOTICE_UPDATE;
                    if(compareVersion(BuildConfig.VERSION_NAME, mUpdateSp.getLatestVersion())>=0){
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
                        httpUrlConnection.setRequestMethod("GET");
                        httpUrlConnection.setDoInput(true);
                        httpUrlConnection.setReadTimeout(2000);
                        InputStream inputStream = httpUrlConnection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        bufferedReader.close();
                        httpUrlConnection.disconnect();
                        JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                        if (jsonObject.has("data")) {
                            JSONObject json = jsonObject.getJSONObject("data");
                            if (json.has("androidVersion")) {
                                String latestVersion = json.getString("androidVersion");
                                // Example: stored "1.13" against server "1.14" gives -1, so "1.14"
                                // is stored and true is sent. Server "1.13" gives 0, and no
                                // message is sent.
                                if (compareVersion(mUpdateSp.getLatestVersion(), latestVersion) < 0){
                                    mUpdateSp.setLatestVersion(latestVersion);
                                    message.obj = true;
                                    mMessenger.send(message);
                                }
                            }
                        }
                    }else{
                        // Sends the user's notice preference, which defaults to true, and the
                        // handler opens the update screen only if it is true.
                        message.obj = mUpdateSp.getNoticeUpdate();
                        mMessenger.send(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Opens the market URI restricted to the Play Store package. It returns false when that app is
     * absent or starting it throws; skipGoogle opens the same page through any web handler.
     */
    public boolean skipGooglePlay(){
        boolean success = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id="+mContext.getPackageName()));
            intent.setPackage("com.android.vending");
            // Only launch when something can handle the intent
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
                success = true;
            }
        }catch (Exception e){
        }
        return success;
    }

    /**
     * Resolves and starts the intent with the given context rather than mContext, though the
     * package id still comes from mContext.
     */
    public boolean skipGoogle(Context context){
        boolean success = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+mContext.getPackageName()));
            // Only launch when something can handle the intent
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                success = true;
            }
        }catch (Exception e){
        }
        return success;
    }

    /**
     * Returns 1, -1 or 0, comparing parts as numbers, not text: "1.10" against "1.9" stops at
     * index 1 and gives 1 because 10 > 9. A non-numeric part throws NumberFormatException, and a
     * null argument throws as well.
     */
    public static int compareVersion(String v1, String v2) {
        String[] version1Array = v1.split("\\.");
        String[] version2Array = v2.split("\\.");
        int index = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);
        while (index < minLen && Integer.parseInt(version1Array[index]) == Integer.parseInt(version2Array[index])) {
            index++;
        }
        if(index < minLen){
            if(Integer.parseInt(version1Array[index]) > Integer.parseInt(version2Array[index])){
                return 1;
            }
            if(Integer.parseInt(version1Array[index]) < Integer.parseInt(version2Array[index])){
                return -1;
            }
        }
        // Once the shared prefix is equal, extra parts count only when non-zero: "1.2.0" equals
        // "1.2", while "1.2.1" against "1.2" gives 1.
        for(int i = index; i < version1Array.length; i++){
            if(Integer.parseInt(version1Array[i]) != 0){
                return 1;
            }
        }
        for(int i = index; i < version2Array.length; i++){
            if(Integer.parseInt(version2Array[i]) != 0){
                return -1;
            }
        }
        return 0;
    }

}

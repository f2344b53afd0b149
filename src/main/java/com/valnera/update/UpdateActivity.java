/*
 * Base activity that runs the app's update and user-agreement checks and reports the results
 * through overridable hooks. UpdateHelper does its network work on background threads and sends
 * results to mHandler. mHandler runs on the looper of the thread that called onCreate, and it
 * opens AskUpdateActivity when there is an update to announce or the enable check fails;
 * checkUpdate itself opens AskUpdateActivity when the network is missing. checkAgree sends the
 * user through AgreeActivity and calls isAgree when that activity returns RESULT_OK. onCreate must
 * run before checkUpdate or checkAgree, because it creates the helper, handler and launcher they
 * use.
 */
package com.valnera.update;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.valnera.app.bombay.R;
import com.valnera.crash.CrashBaseActivity;

import java.util.List;

public class UpdateActivity extends CrashBaseActivity {
    /**
     * Bundle key of the saved fragment state, which is removed while clearFragmentsTag returns
     * true.
     */
    private static final String BUNDLE_FRAGMENTS_KEY = "android:support:fragments";

    /**
     * Chooses the path in checkUpdate: true runs the network and enable check, false runs the
     * version check. It starts false and is set to false again when the enable check succeeds.
     */
    private boolean mNeedChecked  = false;

    private ActivityResultLauncher<Intent> mAgreeLauncher;
    private UpdateHelper mUpdateHelper;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drop saved fragment state so fragments are not restored
        if (savedInstanceState != null && clearFragmentsTag()) {
            savedInstanceState.remove(BUNDLE_FRAGMENTS_KEY);
        }
        super.onCreate(savedInstanceState);
        // Bound to the current thread's looper, so results sent from UpdateHelper's worker threads
        // are handled on the thread that created this activity.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UpdateHelper.MESSAGE_NOTICE_UPDATE:
                        try {
                            // obj is the Boolean sent by UpdateHelper; a null or non-Boolean obj
                            // throws, the exception is swallowed, and neither the update screen
                            // nor canUpdate runs.
                            if ((boolean) msg.obj) {
                                Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                                intent.putExtra(AskUpdateActivity.SHOW_UPDATE, true);
                                // SINGLE_TOP reuses AskUpdateActivity when it is already on top
                                // instead of stacking another copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                            // canUpdate runs whether or not the update screen was opened, after
                            // every version result that arrives.
                            canUpdate();
                        } catch (Exception e) {
                        }
                        break;
                    case UpdateHelper.MESSAGE_CHECK_ENABLE:
                        try {
                            // false arrives for a disabled app, a response without data, or a
                            // failed request; only true clears mNeedChecked.
                            if (!(boolean) msg.obj) {
                                Intent intent = new Intent(UpdateActivity.this, AskUpdateActivity.class);
                                intent.putExtra("CHECK_ENABLE", false);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else {
                                mNeedChecked = false;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        mUpdateHelper = new UpdateHelper(this, new Messenger(mHandler));

        // Registered during onCreate because an activity-result launcher must be registered before
        // the activity starts. Only RESULT_OK counts as agreement, and any other result leaves
        // isAgree uncalled.
        mAgreeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                isAgree();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Drop saved fragment state so fragments are not restored
        if (outState != null && clearFragmentsTag()) {
            outState.remove(BUNDLE_FRAGMENTS_KEY);
        }
    }

    /**
     * True only when a running process whose name equals the package name has
     * IMPORTANCE_FOREGROUND; a null process list counts as not in the foreground.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without an active network it only opens AskUpdateActivity with NEED_NETWORK and sends no
     * request. Both requests use the same URL, built from this package name.
     */
    protected void checkUpdate(){
        if(mNeedChecked){
            if(!mUpdateHelper.checkNetWork()){
                Intent intent = new Intent(this, AskUpdateActivity.class);
                intent.putExtra("NEED_NETWORK", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else{
                String url = String.format("https://app.update-server.example/jeecg-boot/app/service/get/new?action=0&applicationId=%s", getPackageName());
                mUpdateHelper.checkLicense(url);
            }
        } else{
            String url = String.format("https://app.update-server.example/jeecg-boot/app/service/get/new?action=0&applicationId=%s", getPackageName());
            mUpdateHelper.checkUrlVersion(url);
        }
    }

    /**
     * Returns true at once when the agreement is already stored. Otherwise it opens AgreeActivity
     * with a fade-in and returns false, and the outcome arrives later through the launcher
     * callback.
     */
    public boolean checkAgree(){
        if(!UpdateSp.getInstance(this).getAgree()) {
            Intent intent = new Intent(this, AgreeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mAgreeLauncher.launch(intent);
            overridePendingTransition(R.anim.fade_in, 0);
            return false;
        } else{
            return true;
        }
    }

    /**
     * Hook called after each version-check message is handled; empty by default.
     */
    protected void canUpdate(){
    }

    /**
     * Hook called when AgreeActivity returns RESULT_OK; empty by default.
     */
    protected void isAgree(){
    }

    /**
     * Subclasses return false to keep the saved fragment state.
     */
    protected boolean clearFragmentsTag(){
        return true;
    }
}

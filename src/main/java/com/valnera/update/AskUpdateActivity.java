/*
 * Runs a dialog-style screen that reports the result of an update check and, when asked, fetches
 * and installs the newer APK. Three intent extras pick one of four prompt layouts: network needed,
 * check failed, update available, or no update to show. onWindowFocusChanged re-applies the same
 * choice each time the window regains focus, for example after coming back from system settings.
 * Updating either opens the store listing or downloads the APK on a background thread into the
 * external cache dir, checks its package name and signatures against this app, and hands it to the
 * system installer. On Android O and later, a missing install permission is requested through an
 * activity-result launcher that retries the install.
 */
package com.valnera.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.hjq.toast.ToastUtils;
import com.valnera.app.bombay.BuildConfig;
import com.valnera.app.bombay.R;
import com.valnera.crash.CrashBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * 是否更新
 */
public class AskUpdateActivity extends CrashBaseActivity {
    /**
     * These are intent extra keys read in onCreate. A missing extra defaults to false for
     * NEED_NETWORK and SHOW_UPDATE, and to true for CHECK_ENABLE.
     */
    public static final String NEED_NETWORK = "NEED_NETWORK";
    public static final String SHOW_UPDATE = "SHOW_UPDATE";
    public static final String CHECK_ENABLE = "CHECK_ENABLE";

    /**
     * Holds the target path of the downloaded APK. It is set when the download starts, and the
     * install-permission callback reads it to retry the install.
     */
    private String mFilePath;

    /**
     * This is registered only on Android O and later, and only when an update is shown; in every
     * other case it stays null.
     */
    private ActivityResultLauncher<Intent> mInstallPermissionLauncher;

    private UpdateSp mUpdateSp;
    private TextView tv_prompt;     // 提示
    private CheckBox cb_no_prompt;  // 不再提示
    private ProgressBar bar_prompt; // 进度条
    private TextView bt_exit;       // 退出
    private TextView bt_cancel;     // 取消
    private TextView bt_update;     // 更新
    private TextView bt_apply;      // 授权

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_ask_update);

        //设置横布局显示
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mUpdateSp = UpdateSp.getInstance(this);

        tv_prompt = findViewById(R.id.tv_prompt);

        cb_no_prompt = findViewById(R.id.cb_no_prompt);
        // The checkbox means "don't prompt again", so it shows the inverse of the stored notice
        // flag. The click handler writes the inverse back the same way.
        cb_no_prompt.setChecked(!mUpdateSp.getNoticeUpdate());
        cb_no_prompt.setOnClickListener(mOnClickListener);

        bar_prompt = findViewById(R.id.bar_prompt);
        bar_prompt.setVisibility(View.INVISIBLE);

        bt_exit = findViewById(R.id.bt_exit);
        bt_exit.setOnClickListener(mOnClickListener);

        bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(mOnClickListener);

        bt_update = findViewById(R.id.bt_update);
        bt_update.setOnClickListener(mOnClickListener);

        bt_apply = findViewById(R.id.bt_apply);
        bt_apply.setOnClickListener(mOnClickListener);

        Intent intent = getIntent();
        if (intent != null) {
            mNeedNetWork = intent.getBooleanExtra(NEED_NETWORK, false);
            mShowUpdate = intent.getBooleanExtra(SHOW_UPDATE, false);
            mCheckEnable = intent.getBooleanExtra(CHECK_ENABLE, true);
        }

        // Precedence runs from the network requirement, to a failed check, to showing an update.
        // For example, NEED_NETWORK=true with CHECK_ENABLE=false still shows the network prompt.
        if (mNeedNetWork) {    // 需要连接网络
            promptNeedNetwork();
        } else {
            if (!mCheckEnable) {
                promptCheckFail();
            } else {
                if (mShowUpdate) {      // 显示更新
                    promptShowUpdate();

                    // 安装未知来源权限申请结果
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        // Registration happens here in onCreate because the activity result API
                        // requires it before the activity is started. Only a RESULT_OK result
                        // retries the install of the saved mFilePath.
                        mInstallPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult data) {
                                if (data.getResultCode() == Activity.RESULT_OK) {
                                    installApk(mFilePath);
                                }
                            }
                        });
                    }
                } else {                // 不显示更新
                    promptUnShowUpdate();
                }
            }
        }
    }

    @Override
    public void finish() {
        // The fade-out animation is applied after super.finish(), which is when the platform picks
        // up the exit transition.
        super.finish();

        // 退出渐暗
        overridePendingTransition(R.anim.fade_out,0);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_exit:
                    // All tracked activities are cleared before the process is killed.
                    mCrashApplication. clearAllActivity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

                case R.id.bt_cancel:
                    finish();
                    break;

                case R.id.bt_update:
                    // The update source is a stored string. Only an exact "Google" match opens the
                    // store; anything else, including null, downloads from the server.
                    if ("Google".equals(mUpdateSp.getUpdateNetwork())) {          // 从Google下载更新
                        if (!skipGoogle()) {
                            ToastUtils.show(R.string.update_fail);
                        }
                    }else {                                                                 // 从服务器下载更新
                        // Dots are stripped from the stored version so it fits in the file name,
                        // for example "1.2.3" becomes "123".
                        String version = mUpdateSp.getLatestVersion().replace(".","");
                        // Characters 0–22 are "com.valnera.app.bombay.", so this leaves
                        // "rockingchair".
                        String appName = BuildConfig.APPLICATION_ID.substring(23);

                        // The file name carries the version, so a later attempt for the same
                        // latest version finds the already downloaded file in startDownload
                        // instead of fetching it again.
                        mFilePath = getExternalCacheDir().getPath() + File.separator + appName + "_" + version + ".apk";
                        // The first path segment is the package name with its dots removed:
                        // "comvalneraappbombayrockingchair".
                        String url = String.format("https://app-files.example/apk/%s/%s.apk", BuildConfig.APPLICATION_ID.replace(".",""), appName );

                        startDownload(url, mFilePath);
                    }
                    break;

                case R.id.bt_apply:
                    // With no network, this button opens system settings. When the user returns,
                    // the window regains focus and onWindowFocusChanged closes this screen once a
                    // network is active.
                    if (mNeedNetWork) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                        // 安装未知来源权限申请
                        Uri packageUri = Uri.parse("package:" + BuildConfig.APPLICATION_ID);
                        // The package URI leads to this app's own unknown-sources setting, and the
                        // launcher's callback retries installApk when the result is RESULT_OK.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        mInstallPermissionLauncher.launch(intent);
                    }
                    break;

                case R.id.cb_no_prompt:
                    // Stores the inverse of the checkbox, matching how onCreate initialised it.
                    mUpdateSp.setNoticeUpdate(!cb_no_prompt.isChecked());
                    break;
            }
        }
    };

    /**
     * These defaults match the values used when the intent carries no extras. onWindowFocusChanged
     * reads them, and mNeedNetWork is cleared once a network appears.
     */
    private boolean mNeedNetWork = false;
    private boolean mShowUpdate = false;
    private boolean mCheckEnable = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The layout is re-chosen on every focus gain, so any prompt text or visibility changed by
        // startDownload or installApk is reset when the window comes back to the front.
        if (hasFocus) {     // 获取焦点
            if (mNeedNetWork) {
                if (!checkNetWork()) {      // 无网络
                    promptNeedNetwork();
                } else {                    // 有网络
                    // The flag is cleared before finish, so any later focus event does not take
                    // this branch again.
                    mNeedNetWork = false;
                    finish();
                }
            } else if (!mCheckEnable){
                promptCheckFail();
            } else {
                if (mShowUpdate) {
                    promptShowUpdate();
                } else {
                    promptUnShowUpdate();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like whichever of cancel or exit is shown. Cancel visible with exit gone
        // closes the screen, and the reverse kills the app. Any other pair of visibilities does
        // nothing.
        if (bt_cancel.getVisibility()== View.VISIBLE && bt_exit.getVisibility()== View.GONE) {
            finish();
        } else if (bt_cancel.getVisibility()== View.GONE && bt_exit.getVisibility()== View.VISIBLE) {
            mCrashApplication. clearAllActivity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back key-down follows the same rule as onBackPressed and is always consumed.
        // All other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 拦截back键
            if (bt_cancel.getVisibility()== View.VISIBLE && bt_exit.getVisibility()== View.GONE) {
                finish();
            } else if (bt_cancel.getVisibility()== View.GONE && bt_exit.getVisibility()== View.VISIBLE) {
                mCrashApplication. clearAllActivity();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each of the four prompt methods sets the visibility of all seven controls, so switching
     * layouts never leaves a stale control showing. Here exit and apply (which opens settings) are
     * offered, while cancel and update are INVISIBLE and keep their space.
     */
    private void promptNeedNetwork() {
        tv_prompt.setText(R.string.check_need_network);
        tv_prompt.setVisibility(View.VISIBLE);

        cb_no_prompt.setVisibility(View.INVISIBLE);
        bar_prompt.setVisibility(View.INVISIBLE);
        bt_exit.setVisibility(View.VISIBLE);
        bt_cancel.setVisibility(View.INVISIBLE);
        bt_update.setVisibility(View.INVISIBLE);
        bt_apply.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel is visible and exit is gone, so back closes only this screen rather than the app.
     */
    private void promptShowUpdate() {
        tv_prompt.setText(R.string.update_or_not);
        tv_prompt.setVisibility(View.VISIBLE);

        cb_no_prompt.setVisibility(View.VISIBLE);
        bar_prompt.setVisibility(View.GONE);
        bt_exit.setVisibility(View.GONE);
        bt_cancel.setVisibility(View.VISIBLE);
        bt_update.setVisibility(View.VISIBLE);
        bt_apply.setVisibility(View.GONE);
    }

    private void promptUnShowUpdate() {
        // When the source is "Google", the update button, relabelled confirm, still opens the
        // store listing. Otherwise only cancel is shown, relabelled confirm, and it just closes
        // the screen.
        if ("Google".equals(mUpdateSp.getUpdateNetwork())) {          // 从Google下载更新
            tv_prompt.setText(R.string.check_latest_version);
            tv_prompt.setVisibility(View.VISIBLE);

            cb_no_prompt.setVisibility(View.GONE);
            bar_prompt.setVisibility(View.GONE);
            bt_exit.setVisibility(View.GONE);
            bt_cancel.setText(R.string.cancel);
            bt_cancel.setVisibility(View.VISIBLE);
            bt_update.setText(R.string.confirm);
            bt_update.setVisibility(View.VISIBLE);
            bt_apply.setVisibility(View.GONE);
        } else {
            tv_prompt.setText(R.string.current_version_is_latest);
            tv_prompt.setVisibility(View.VISIBLE);

            cb_no_prompt.setVisibility(View.GONE);
            bar_prompt.setVisibility(View.GONE);
            bt_exit.setVisibility(View.GONE);
            bt_cancel.setText(R.string.confirm);
            bt_cancel.setVisibility(View.VISIBLE);
            bt_update.setVisibility(View.GONE);
            bt_apply.setVisibility(View.GONE);
        }
    }

    /**
     * Only exit is offered, so both back and the exit button kill the process.
     */
    private void promptCheckFail() {
        tv_prompt.setText(R.string.check_fail);
        tv_prompt.setVisibility(View.VISIBLE);

        cb_no_prompt.setVisibility(View.GONE);
        bar_prompt.setVisibility(View.GONE);
        bt_exit.setVisibility(View.VISIBLE);
        bt_cancel.setVisibility(View.GONE);
        bt_update.setVisibility(View.GONE);
        bt_apply.setVisibility(View.GONE);
    }

    /**
     * 检测网络是否连接
     */
    private boolean checkNetWork() {
        // Any active network counts as connected, and any exception from the service lookup reads
        // as offline.
        boolean netWorkState = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            netWorkState = (manager.getActiveNetworkInfo() != null);
        } catch (Exception e) {
        }
        return netWorkState;
    }

    /**
     * 安装APK
     */
    public void installApk(final String path) {
        // This is called from the download thread and from the permission callback, so every UI
        // change here goes through runOnUiThread. A missing file returns silently and leaves the
        // prompt unchanged.
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try {
            // An archive that fails the package and signature check is deleted, so the next
            // attempt downloads it again instead of reusing it.
            if (!isOwnPackageArchive(file)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_prompt.setText(R.string.install_failed);
                        bt_apply.setVisibility(View.GONE);
                        cb_no_prompt.setVisibility(View.GONE);
                        bt_update.setVisibility(View.GONE);
                    }
                });

                file.delete();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                // Without install permission on O and later, the user is asked and the apply
                // button is shown. The file is kept so that the permission callback can install
                // it.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !getPackageManager().canRequestPackageInstalls()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_prompt.setText(R.string.install_other_unknown_apps);
                            bt_apply.setVisibility(View.VISIBLE);
                            cb_no_prompt.setVisibility(View.INVISIBLE);
                            bt_update.setVisibility(View.INVISIBLE);
                        }
                    });

                    return;
                }
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            //判断是否有安装该Intent的应用
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
            // If no activity can handle the install intent, the file is deleted and a failure is
            // shown.
            if (resolveInfos.size() > 0) {
                startActivity(intent);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_prompt.setText(R.string.install_failed);
                        bt_apply.setVisibility(View.GONE);
                        cb_no_prompt.setVisibility(View.GONE);
                        bt_update.setVisibility(View.GONE);
                    }
                });

                file.delete();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_prompt.setText(R.string.install_failed);
                    bt_apply.setVisibility(View.GONE);
                    cb_no_prompt.setVisibility(View.GONE);
                    bt_update.setVisibility(View.GONE);
                }
            });

            file.delete();
        }
    }

    /**
     * 检查APK的包名和签名是否与本应用一致
     */
    private boolean isOwnPackageArchive(File file) {
        try {
            PackageManager pm = getPackageManager();
            // GET_SIGNATURES fills the signatures arrays. The archive must carry this app's
            // package name and exactly the same signatures, in the same order, as the installed
            // app. An installed app with no signatures never matches, and any parse or lookup
            // exception also counts as a mismatch.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && own.signatures.length > 0
                    && Arrays.equals(own.signatures, archive.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 跳转到google或者其它市场
     */
    private boolean skipGoogle() {
        boolean ret = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID));
            if (intent.resolveActivity(getPackageManager()) != null) {//either google market or browser can open
                startActivity(intent);
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 开始下载
     */
    private void startDownload(String urlPath, String filePath) {
        // These UI changes run on the click's main thread before the worker starts. The worker's
        // later changes must be posted back with runOnUiThread.
        tv_prompt.setText(R.string.downloading);
        cb_no_prompt.setVisibility(View.GONE);
        bar_prompt.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                // A cached, non-empty file that passes the package and signature check is
                // installed without downloading. Any other existing file is deleted first.
                if (file.exists()) {
                    if (file.length() != 0 && isOwnPackageArchive(file)) {//文件已经下载了
                        installApk(filePath);
                        return;
                    }

                    file.delete();
                }

                HttpURLConnection con = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    file.createNewFile();
                    // getInputStream throws for HTTP error statuses (400 and above) as well as for
                    // connection failures, so both end up in the catch block.
                    con = (HttpURLConnection) new URL(urlPath).openConnection();
                    in = con.getInputStream();
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies the body in 1 KB chunks until read returns -1 at end of stream. The
                    // install starts only after the whole body has been written and flushed.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }

                    out.flush();

                    // installApk runs on this worker thread and posts its own UI changes back to
                    // the main thread.
                    installApk(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The partial file is deleted so no incomplete APK stays in the cache
                    // directory.
                    file.delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_prompt.setText(R.string.download_failed);
                            cb_no_prompt.setVisibility(View.GONE);
                            bar_prompt.setVisibility(View.INVISIBLE);
                        }
                    });
                } finally {
                    // Streams are closed in the reverse order they were opened. The output file
                    // is closed on its own, so a failure there still closes the download.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}

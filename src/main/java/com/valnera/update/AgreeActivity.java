/*
 * Shows a consent screen whose text area is filled from bundled asset text files, picking the
 * Chinese or default file by the device language. Two checked-text tabs switch the text between
 * the service agreement and the privacy policy. Clicking a tab checks it and unchecks the other.
 * Agreeing stores the choice through UpdateSp and returns RESULT_OK to the caller, while
 * disagreeing clears all activities and kills the process. Back presses are swallowed, so the
 * screen is left only through one of those two buttons.
 */
package com.valnera.update;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.valnera.app.bombay.R;
import com.valnera.crash.CrashBaseActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AgreeActivity extends CrashBaseActivity {
    private UpdateSp mUpdateSp;
    private TextView tv_content;
    private CheckedTextView ctv_service_agreement;
    private CheckedTextView ctv_privacy_policy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agree);

        mUpdateSp = UpdateSp.getInstance(this);

        TextView bt_agree = findViewById(R.id.bt_agree);
        bt_agree.setOnClickListener(mOnClickListener);

        TextView bt_disagree = findViewById(R.id.bt_disagree);
        bt_disagree.setOnClickListener(mOnClickListener);

        ctv_service_agreement = findViewById(R.id.ctv_service_agreement);
        ctv_service_agreement.setOnClickListener(mOnClickListener);

        ctv_privacy_policy = findViewById(R.id.ctv_privacy_policy);
        ctv_privacy_policy.setOnClickListener(mOnClickListener);

        tv_content = findViewById(R.id.tv_content);
        // Only the language code is compared, so any Chinese region (zh-CN, zh-TW) gets the _zh
        // file and every other language gets the default file. The privacy policy text is the one
        // loaded first.
        if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {                           // 中文
            tv_content.setText(getFromAssets("privacy_policy_zh.txt"));         // 获取assets里面的txt文件
        } else {
            tv_content.setText(getFromAssets("privacy_policy.txt"));         // 获取assets里面的txt文件
        }
    }

    /**
     * A single listener serves all four clickable views and dispatches on the view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_agree:
                    // The flag is stored before setResult and finish, so it is already saved when
                    // the caller receives RESULT_OK.
                    mUpdateSp.setAgree(true);
                    setResult(RESULT_OK);
                    finish();
                    break;

                case R.id.bt_disagree:
                    // All tracked activities are cleared before the process is killed, so nothing
                    // is left on the back stack.
                    mCrashApplication. clearAllActivity();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;

                case R.id.ctv_service_agreement:                // 服务协议
                    // Clicking the tab that is already checked does nothing and the text is not
                    // reloaded. Otherwise this tab is checked, the other is unchecked, and then
                    // its text is loaded.
                    if (!ctv_service_agreement.isChecked()){
                        ctv_service_agreement.setChecked(true);
                        ctv_privacy_policy.setChecked(false);
                        if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {                           // 中文
                            tv_content.setText(getFromAssets("service_agreement_zh.txt"));         // 获取assets里面的txt文件
                        } else {
                            tv_content.setText(getFromAssets("service_agreement.txt"));         // 获取assets里面的txt文件
                        }
                    }
                    break;

                case R.id.ctv_privacy_policy:                   // 隐私政策
                    if (!ctv_privacy_policy.isChecked()){
                        ctv_service_agreement.setChecked(false);
                        ctv_privacy_policy.setChecked(true);
                        if (Locale.getDefault().getLanguage().toLowerCase().equals("zh")) {                           // 中文
                            tv_content.setText(getFromAssets("privacy_policy_zh.txt"));         // 获取assets里面的txt文件
                        } else {
                            tv_content.setText(getFromAssets("privacy_policy.txt"));         // 获取assets里面的txt文件
                        }
                    }
                    break;
            }
        }
    };

    //获取assets本地资源文件
    public String getFromAssets(String fileName){
        // The asset is read line by line with the platform default charset, and "\n" is appended
        // after each line. For example, lines "a" and "b" give "a\nb\n" even if the file has no
        // final newline. Any failure, such as a missing asset, is printed and yields an empty
        // string, which leaves the text view blank.
        try {
            InputStream inputStream = getAssets().open(fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufReader = new BufferedReader(inputStreamReader);
            String line = "";
            String result = "";
            while((line = bufReader.readLine()) != null)
                result += line+"\n";
            bufReader.close();
            return  result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  "";
    }

    /**
     * This is left empty, so the system back action never closes this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back key-down is consumed. Repeats (repeat count above zero) and all other
        // keys return false rather than going to the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 拦截back键
            return true;

        }
        return false;
    }
}

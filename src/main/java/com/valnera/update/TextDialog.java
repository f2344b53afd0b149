/*
 * Full-screen dialog that shows one of two text documents from the app's assets, switching between
 * a privacy policy and a service agreement with two checkable tabs. The constructor inflates the
 * layout, attaches one shared listener to the back button and both tabs, and loads the privacy
 * policy, so the view tree is ready before onCreate attaches it. Both setTab and the click
 * listener leave exactly one tab checked. They load the Chinese file when the default locale's
 * language is "zh" and the plain file otherwise.
 */
package com.valnera.update;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.valnera.app.bombay.R;
import com.valnera.widget.UIImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class TextDialog extends AlertDialog {

    /**
     * Inflated in the constructor rather than in onCreate, so the fields below can be found and
     * filled before show() runs; onCreate only attaches this view.
     */
    private View mRootView;

    private CheckedTextView ctv_service_agreement, ctv_privacy_policy;
    private TextView tv_content;

    public TextDialog(Context context){
        super(context);
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_text, null);
        UIImageView uiv_back = mRootView.findViewById(R.id.uiv_back);
        uiv_back.setOnClickListener(mOnClickListener);
        ctv_service_agreement = mRootView.findViewById(R.id.ctv_service_agreement);
        ctv_service_agreement.setOnClickListener(mOnClickListener);
        ctv_privacy_policy = mRootView.findViewById(R.id.ctv_privacy_policy);
        ctv_privacy_policy.setOnClickListener(mOnClickListener);
        tv_content = mRootView.findViewById(R.id.tv_content);
        // Starts on the privacy policy text, matching what setTab(0) produces; the tabs' checked
        // state is not set here.
        if(Locale.getDefault().getLanguage().toLowerCase().equals("zh")){
            tv_content.setText(getFromAssets("privacy_policy_zh.txt"));
        }else{
            tv_content.setText(getFromAssets("privacy_policy.txt"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mRootView);
        // Runs after setContentView; the transparent background and MATCH_PARENT size let the
        // inflated layout cover the whole screen instead of sitting in the default dialog frame.
        Window window = getWindow();
        if(window!=null){
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Selects a tab from code: 0 shows the privacy policy, and any other value, negatives
     * included, shows the service agreement. Unlike the click handler, it reloads the text even
     * when that tab is already checked.
     */
    public void setTab(int tab){
        if(tab==0){
            ctv_service_agreement.setChecked(false);
            ctv_privacy_policy.setChecked(true);
            if(Locale.getDefault().getLanguage().toLowerCase().equals("zh")){
                tv_content.setText(getFromAssets("privacy_policy_zh.txt"));
            }else{
                tv_content.setText(getFromAssets("privacy_policy.txt"));
            }
        }else{
            ctv_service_agreement.setChecked(true);
            ctv_privacy_policy.setChecked(false);
            if(Locale.getDefault().getLanguage().toLowerCase().equals("zh")){
                tv_content.setText(getFromAssets("service_agreement_zh.txt"));
            }else{
                tv_content.setText(getFromAssets("service_agreement.txt"));
            }
        }
    }

    /**
     * One listener shared by the back button and both tabs, dispatched on the clicked view's id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.uiv_back:
                    dismiss();
                    break;
                case R.id.ctv_service_agreement:
                    // Tapping the tab that is already checked does nothing, so the asset is read
                    // again only when the tab actually changes.
                    if(!ctv_service_agreement.isChecked()){
                        ctv_service_agreement.setChecked(true);
                        ctv_privacy_policy.setChecked(false);
                        if(!Locale.getDefault().getLanguage().toLowerCase().equals("zh")){
                            tv_content.setText(getFromAssets("service_agreement.txt"));
                        }else{
                            tv_content.setText(getFromAssets("service_agreement_zh.txt"));
                        }
                    }
                    break;
                case R.id.ctv_privacy_policy:
                    if(!ctv_privacy_policy.isChecked()){
                        ctv_service_agreement.setChecked(false);
                        ctv_privacy_policy.setChecked(true);
                        if(!Locale.getDefault().getLanguage().toLowerCase().equals("zh")){
                            tv_content.setText(getFromAssets("privacy_policy.txt"));
                        }else{
                            tv_content.setText(getFromAssets("privacy_policy_zh.txt"));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /** 获取流的编码格式 */
    public String getCode(InputStream inputStream) {
        String code = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            // Combines the first two bytes into one big-endian value, so bytes EF BB give (0xEF <<
            // 8) + 0xBB = 0xefbb and "UTF-8". With an empty stream both reads return -1, the sum
            // is -257, no case matches, and the result is GBK.
            int bom = (bis.read() << 8) + bis.read();
            switch (bom) {
                case 0xefbb:
                    code = "UTF-8";
                    break;
                case 0xfffe:
                    code = "Unicode";
                    break;
                case 0xfeff:
                    code = "UTF-16BE";
                    break;
                default:
                    code = "GBK";
            }
            // Closes the caller's stream, so it cannot be read again after detection.
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Null is returned only on an I/O error; every other input yields one of the four
            // names.
            return null;
        }
        return code;
    }

    /** 获取assets目录下文件 */
    public String getFromAssets(String filename) {
        String result = "";
        try {
            // No charset is passed to InputStreamReader, so the asset is decoded with the platform
            // default charset.
            InputStreamReader inputReader = new InputStreamReader(getContext()
                    .getAssets().open(filename));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            // Every line, the last one included, gets a trailing newline, so a file "a\r\nb"
            // becomes "a\nb\n".
            while ((line = bufReader.readLine()) != null)
                result += line + "\n";
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // A missing asset or a read error leaves the text blank instead of throwing out of the
            // constructor, setTab or the click handler.
            return "";
        }
        return result;
    }
}

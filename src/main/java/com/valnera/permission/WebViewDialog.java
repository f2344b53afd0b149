/*
 * Shows a full-screen dialog hosting a SoloWebView, with a back button and a second container for
 * full-screen custom views the page requests, such as video. The web view is built in the
 * constructor, so setUrl may be called before the dialog is shown. The back button first closes a
 * custom view, then steps back in web history, and only then dismisses. mCustomView and
 * mCustomViewCallback track the single custom view that may be shown at a time.
 */
package com.valnera.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.valnera.app.bombay.R;
import com.valnera.widget.SoloWebView;
import com.valnera.widget.UIImageView;

public class WebViewDialog extends AlertDialog{

    private View mRootView;

    private FrameLayout fl_webViewContainer;
    private FrameLayout fl_customViewContainer;

    /**
     * Created once per dialog and passed to destroyWebView on dismiss.
     */
    private SoloWebView mSoloWebView;
    /**
     * Non-null only while a custom view is shown, and it decides what the back button does.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    public WebViewDialog(Context context) {
        super(context);

        // Inflated here rather than in onCreate so the views, and the web view added below, exist
        // for setUrl before show.
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_webview,null);
        UIImageView uiv_back = mRootView.findViewById(R.id.uiv_back);
        uiv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (null != mCustomView) {
                    hideCustomView();
                } else if (mSoloWebView.canGoBack()) {
                    mSoloWebView.goBack();
                } else {
                    dismiss();
                }

            }
        });

        fl_webViewContainer = mRootView.findViewById(R.id.fl_webViewContainer);
        fl_customViewContainer = mRootView.findViewById(R.id.fl_customViewContainer);

        mSoloWebView = new SoloWebView(getContext());
        mSoloWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (view == null) {
                    return;
                }
                // if a view already exists then immediately terminate the new one
                if (mCustomView != null && callback != null) {
                    // A second request while one view is shown is refused at once through its own
                    // callback.
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                fl_customViewContainer.setVisibility(View.VISIBLE);
                fl_customViewContainer.addView(view);
                mCustomViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();

                // Removal goes through hideCustomView, so page-initiated hides and back-button
                // hides share one path.
                hideCustomView();
            }
        });
        fl_webViewContainer.addView(mSoloWebView);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mSoloWebView != null) {
                    // Runs on every dismissal, whether from the back button or otherwise.
                    mSoloWebView.destroyWebView();
                }
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mRootView was inflated in the constructor; onCreate only attaches it.
        setContentView(mRootView);

        Window window = getWindow();
        if (window != null) {
            // Hardware acceleration is enabled for the web content, and the window fills the screen
            // both ways.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // The transparent background and MATCH_PARENT size let the inflated layout alone
            // define what is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

    }


    public void setUrl(String url){
        mSoloWebView.loadUrl(url);
    }


    /**
     * 隐藏customview
     */
    private void hideCustomView() {
        // Does nothing unless both are set; the callback is told after the view is removed, and
        // clearing mCustomView makes the back button fall through to history again.
        if (mCustomView != null && mCustomViewCallback != null) {
            fl_customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            fl_customViewContainer.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
        }
    }
}

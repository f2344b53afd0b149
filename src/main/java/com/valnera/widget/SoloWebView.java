package com.valnera.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView that can take itself down: stop loading, leave its parent, be destroyed.
 */
public class SoloWebView extends WebView {
    public SoloWebView(Context context) {
        super(context);
    }

    public void destroyWebView() {
        stopLoading();
        // destroy expects the view out of the hierarchy, so it leaves its parent first.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}

// Stand-in for the Toaster library's com.hjq.toast.ToastUtils (no registry serves it): shows short
// android.widget.Toast messages from string resources, posted to the main thread so any thread may
// call it.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {
    private static Application sApplication;
    private static Handler sHandler;

    private ToastUtils() {
    }

    /**
     * Must be called (usually from Application.onCreate) before show or delayedShow.
     */
    public static void init(Application application) {
        sApplication = application;
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static void show(int resId) {
        delayedShow(resId, 0);
    }

    public static void delayedShow(int resId, long delayMillis) {
        final Application application = sApplication;
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, resId, Toast.LENGTH_SHORT).show();
            }
        }, delayMillis);
    }
}

/*
 * Base fragment that keeps the host as mMainListener when the host implements MainListener, giving
 * subclasses one channel to it; notice is an empty hook that subclasses override to receive byte
 * data.
 */
package com.valnera.app.bombay.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected MainListener mMainListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Otherwise mMainListener stays null.
        if (context instanceof MainListener) {
            mMainListener = (MainListener) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (activity instanceof MainListener) {
                mMainListener = (MainListener) activity;
            }
        }
    }

    public void notice(byte[] data){

    }

}

/*
 * An image view spinning once a second on an endless linear animator; start begins it unless it is
 * already running, and stop cancels it and resets the angle so each showing starts upright.
 */
package com.valnera.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The turning indicator of the scanning and connecting overlay.
 */
public class ProgressView extends AppCompatImageView {
    private final ObjectAnimator mAnimator;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
    }

    public void start() {
        // The guard keeps a repeated start from restarting the turn at 0.
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    public void stop() {
        // cancel leaves the view at its current angle, so the rotation is set back to 0 by hand.
        mAnimator.cancel();
        setRotation(0f);
    }
}

/*
 * An image view that spins itself with one endless linear rotation animator, one turn every 10
 * seconds; startAnimator starts or resumes it and stopAnimator pauses it, so the disc keeps its
 * angle between plays.
 */
package com.valnera.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The record image of the music page, turning round while music plays.
 */
public class CdView extends AppCompatImageView {
    private final ObjectAnimator mAnimator;

    public CdView(Context context) {
        this(context, null);
    }

    public CdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Animates the view's own rotation from 0 to 360 degrees; linear and repeating, the turns
        // join with no slowdown.
        mAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        mAnimator.setDuration(10000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
    }

    public void startAnimator() {
        // isStarted stays true while paused, hence the resume branch; calling start again would
        // jump back to 0.
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        } else if (mAnimator.isPaused()) {
            mAnimator.resume();
        }
    }

    public void stopAnimator() {
        mAnimator.pause();
    }
}

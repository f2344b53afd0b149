package com.valnera.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view every icon button is; callers keep a button's state in its drawable's level.
 */
public class UIImageView extends AppCompatImageView {
    public UIImageView(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor; the one-argument form is for code.
     */
    public UIImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Bottom-anchored dialog for picking a background color. The first seek bar chooses a hue, held in
 * mColor, and recolors the second bar's white-to-hue gradient; the second bar picks a point along
 * that gradient. Every progress change recomputes the blend with ColorUtil.calculateColor and
 * repaints the iv_color preview, and confirm stores the same blend through
 * SpUtil.setBackgroundColor.
 */
package com.valnera.app.bombay.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valnera.app.bombay.R;
import com.valnera.app.bombay.SpUtil;

public class ColorDialog extends AlertDialog {

    private View mRootView;
    private ImageView iv_color;
    private SeekBar sb_color_list, sb_color;
    private TextView btn_cancel, btn_confirm;
    private SpUtil mSpUtil;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    dismiss();
                    break;
                case R.id.btn_confirm:
                    // This is the same blend as the preview in onProgressChanged, so the stored
                    // color matches what the user sees; progress is read as a percentage of the
                    // way from white to mColor.
                    int percentage = sb_color.getProgress();
                    int argb = ColorUtil.calculateColor(percentage / 100f, Color.WHITE, mColor);
                    mSpUtil.setBackgroundColor(argb);
                    break;
            }
        }
    };


    public ColorDialog(Context context) {
        super(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        mRootView = layoutInflater.inflate(R.layout.dialog_color, null);
        sb_color_list = mRootView.findViewById(R.id.sb_color_list);
        sb_color_list.setProgressDrawable(ColorUtil.getGradientDrawable());
        // mOnSeekBarChangeListener and mColor are declared further down, but field initializers
        // run before this constructor body, so both are already set when they are registered or
        // read.
        sb_color_list.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        sb_color = mRootView.findViewById(R.id.sb_color);
        sb_color.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        iv_color = mRootView.findViewById(R.id.iv_color);
        btn_cancel = mRootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(mOnClickListener);
        btn_confirm = mRootView.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(mOnClickListener);
    }

    private int mColor = Color.RED;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.sb_color_list: {
                    // Progress is used directly as the hue in degrees, with full saturation and
                    // value, so progress 120 gives opaque green 0xFF00FF00.
                    float[] hsv = {progress, 1, 1};
                    mColor = Color.HSVToColor(hsv);
                    // Requires the progress drawable of sb_color from the layout to be a
                    // GradientDrawable; its colors become white to the new hue, and invalidate
                    // redraws the bar.
                    GradientDrawable drawable = (GradientDrawable) sb_color.getProgressDrawable();
                    int[] color = {Color.WHITE, mColor};
                    drawable.setColors(color);
                    sb_color.invalidate();
                    break;
                }
            }
            // Runs for both bars: with mColor red and sb_color at 50, fraction 0.5 gives
            // 0xFFFF8080, a half-way pink.
            int percentage = sb_color.getProgress();
            int argb = ColorUtil.calculateColor(percentage / 100f, Color.WHITE, mColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setStroke(1, Color.GRAY);
            drawable.setCornerRadius(25);
            drawable.setColor(argb);
            iv_color.setImageDrawable(drawable);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither a touch outside nor the back key can close the dialog, so in this class the
        // cancel button is the only way to dismiss it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(mRootView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            window.setAttributes(layoutParams);
        }
    }
}

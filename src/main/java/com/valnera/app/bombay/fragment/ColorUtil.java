/*
 * Color helpers for the picker: channel-wise blending of two ARGB colors, and the rainbow hue
 * strip drawable.
 */
package com.valnera.app.bombay.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class ColorUtil {

    /**
     * Each 8-bit channel moves from start toward end by fraction, truncated toward zero. Fraction
     * 0 returns startValue and 1 returns endValue, while values outside 0..1 push channels past
     * 0..255.
     */
    public static int calculateColor(double fraction, int startValue, int endValue) {
        int startA = (startValue >> 24) & 0xFF;
        int startR = (startValue >> 16) & 0xFF;
        int startG = (startValue >> 8) & 0xFF;
        int startB = startValue & 0xFF;
        int endA = (endValue >> 24) & 0xFF;
        int endR = (endValue >> 16) & 0xFF;
        int endG = (endValue >> 8) & 0xFF;
        int endB = endValue & 0xFF;
        return (startA + (int) (fraction * (endA - startA))) << 24 | (startR + (int) (fraction * (endR - startR))) << 16
                | (startG + (int) (fraction * (endG - startG))) << 8 | (startB + (int) (fraction * (endB - startB)));
    }

    public static GradientDrawable getGradientDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        // Red at both ends closes the hue circle, so hue 0 and hue 360 look the same.
        int[] color = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        drawable.setColors(color);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(1, Color.GRAY);
        drawable.setCornerRadius(25);
        return drawable;
    }
}

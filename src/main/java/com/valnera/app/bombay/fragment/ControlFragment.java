/*
 * Controls a connected device from one screen. Taps and seek-bar drags build command arrays from
 * OrderSet and send them through mMainListener.writeValue; every send is gated on checkBleState
 * and, apart from the power toggle, on isPowerOff. Device replies arrive in notice, which
 * hex-encodes them, matches prefixes and updates the power and play/pause levels, the chair
 * animation, the bars and the mode checks. During a drag a Handler resends the bar value every 200
 * ms and sends once more 300 ms after release, while the FromUser and Move flags keep device
 * replies from moving a bar the user is holding.
 */
package com.valnera.app.bombay.fragment;

import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.valnera.app.bombay.OrderSet;
import com.valnera.app.bombay.R;
import com.valnera.app.bombay.database.DownloadHelper;
import com.valnera.app.bombay.database.LogoRecord;
import com.valnera.bt.Convert;
import com.valnera.widget.UIImageView;

import org.litepal.LitePal;

public class ControlFragment extends BaseFragment {

    private View mRootView;
    private TextView tv_state, tv_gear_value, tv_time_value;
    private SeekBar bar_gear, bar_timing;
    private UIImageView uiv_swing_play_pause, uiv_power, uiv_dynamic;
    private CheckedTextView ctv_normal, ctv_sleep;
    private AnimationDrawable mChairAnimation;
    private ImageView iv_logo;
    private Handler mHandler;
    /**
     * Set by powerOff and cleared by any power-on or mode notice; because it starts false,
     * commands can go out before the first notice arrives.
     */
    private boolean isPowerOff = false;
    /**
     * FromUser records whether the last gear progress change came from touch, and Move is true
     * between start and stop of tracking; notice reads both to decide whether to sync the bar.
     */
    private boolean mGearBarFromUser = false;
    private boolean mGearBarMove = false;
    /**
     * Resends the gear every 200 ms while the bar is held, and stops rescheduling itself once
     * tracking ends, the link check fails or the device is off.
     */
    private final Runnable mGearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mGearBarMove && mMainListener.checkBleState()) {
                if (isPowerOff) {
                    return;
                }
                // OrderSet.write_gear is one shared array changed in place, so its bytes 2 and 3
                // keep their last values; every gear send in this class sets both before writing.
                byte[] gear_array = OrderSet.write_gear;
                gear_array[2] = (byte) bar_gear.getProgress();
                gear_array[3] = 0x00;
                mMainListener.writeValue(gear_array);
                mHandler.postDelayed(this, 200);
            }
        }
    };

    private boolean mTimingBarFromUser = false;
    private boolean mTimingBarMove = false;
    /**
     * Same repeat loop as mGearRunnable, but for the timing bar, and it writes only byte 2 of the
     * shared write_timing array.
     */
    private final Runnable mTimingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimingBarMove && mMainListener.checkBleState()) {
                if (isPowerOff) {
                    return;
                }
                byte[] timing_array = OrderSet.write_timing;
                timing_array[2] = (byte) bar_timing.getProgress();
                mMainListener.writeValue(timing_array);
                mHandler.postDelayed(this, 200);
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_swing_play_pause:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff) {
                            ToastUtils.show(R.string.please_turn_on_first);
                            return;
                        }
                        // Level 0 means stopped. In this class the level changes only in powerOff
                        // and notice, so the button follows the device's reply rather than the
                        // tap. A start from gear 0 asks for gear 1 instead.
                        if (uiv_swing_play_pause.getDrawable().getLevel() == 0) {//start
                            byte[] gear_array = OrderSet.write_gear;
                            if (bar_gear.getProgress() == 0) {
                                gear_array[2] = 0x01;
                            } else {
                                gear_array[2] = (byte) bar_gear.getProgress();
                            }
                            gear_array[3] = 0x00;
                            mMainListener.writeValue(gear_array);
                        } else {//stop
                            byte[] gear_array = OrderSet.write_gear;
                            gear_array[2] = (byte) bar_gear.getProgress();
                            gear_array[3] = 0x01;
                            mMainListener.writeValue(gear_array);
                        }
                    }
                    break;
                case R.id.ctv_normal:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff) {
                            ToastUtils.show(R.string.please_turn_on_first);
                            return;
                        }
                        mMainListener.writeValue(OrderSet.write_sleep_off);
                    }
                    break;
                // Unlike the other buttons this one skips the isPowerOff check, so it can be sent
                // while the device is reported off.
                case R.id.uiv_power:
                    if (mMainListener.checkBleState()) {
                        mMainListener.writeValue(OrderSet.write_power);
                    }
                    break;
                case R.id.ctv_sleep:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff) {
                            ToastUtils.show(R.string.please_turn_on_first);
                            return;
                        }
                        mMainListener.writeValue(OrderSet.write_sleep_on);
                    }
                    break;
                case R.id.uiv_dynamic:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff) {
                            ToastUtils.show(R.string.please_turn_on_first);
                            return;
                        }
                        // Chooses on or off from the button level, which notice sets from the
                        // device's dynamic replies.
                        if (uiv_dynamic.getDrawable().getLevel() == 0) {
                            mMainListener.writeValue(OrderSet.write_dynamic_on);
                        } else {
                            mMainListener.writeValue(OrderSet.write_dynamic_off);
                        }
                    }
                    break;
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()) {
                case R.id.bar_gear:
                    // fromUser is stored on every change, so a setProgress from notice or powerOff
                    // clears it, and notice can tell drags from its own updates.
                    mGearBarFromUser = fromUser;
                    tv_gear_value.setText(String.valueOf(progress));
                    break;
                case R.id.bar_timing:
                    mTimingBarFromUser = fromUser;
                    // Progress 0, 1 and 2 show 0, 8 and 15; any higher progress shows 30.
                    if (progress == 0) {
                        tv_time_value.setText("0");
                    } else if (progress == 1) {
                        tv_time_value.setText("8");
                    } else if (progress == 2) {
                        tv_time_value.setText("15");
                    } else {
                        tv_time_value.setText("30");
                    }
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()) {
                case R.id.bar_gear:
                    mGearBarMove = true;
                    // The first repeat fires 200 ms after the touch starts, and mGearRunnable
                    // keeps rescheduling itself until mGearBarMove is cleared.
                    mHandler.postDelayed(mGearRunnable, 200);
                    break;
                case R.id.bar_timing:
                    mTimingBarMove = true;
                    mHandler.postDelayed(mTimingRunnable, 200);
                    break;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch (seekBar.getId()) {
                case R.id.bar_gear:
                    mGearBarMove = false;
                    try {
                        // Cancels any pending repeat, then sends the release position once after
                        // 300 ms so the device gets the final value; unlike the repeat loop, this
                        // send shows a toast when the device is off.
                        mHandler.removeCallbacks(mGearRunnable);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] value = OrderSet.write_gear;
                                value[2] = (byte) bar_gear.getProgress();
                                value[3] = 0x00;
                                if (mMainListener.checkBleState()) {
                                    if (isPowerOff) {
                                        ToastUtils.show(R.string.please_turn_on_first);
                                    } else {
                                        mMainListener.writeValue(value);
                                    }
                                }
                            }
                        }, 300);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case R.id.bar_timing:
                    mTimingBarMove = false;
                    try {
                        mHandler.removeCallbacks(mTimingRunnable);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] value = OrderSet.write_timing;
                                value[2] = (byte) bar_timing.getProgress();
                                if (mMainListener.checkBleState()) {
                                    if (isPowerOff) {
                                        ToastUtils.show(R.string.please_turn_on_first);
                                    } else {
                                        mMainListener.writeValue(value);
                                    }
                                }
                            }
                        }, 300);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept across view recreation, so the listeners and the Handler
        // are set up only the first time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_control, container, false);
            tv_state = mRootView.findViewById(R.id.tv_state);
            iv_logo = mRootView.findViewById(R.id.iv_logo);
            ImageView iv_chair = mRootView.findViewById(R.id.iv_chair);
            mChairAnimation = (AnimationDrawable) iv_chair.getDrawable();
            uiv_swing_play_pause = mRootView.findViewById(R.id.uiv_swing_play_pause);
            ctv_normal = mRootView.findViewById(R.id.ctv_normal);
            uiv_power = mRootView.findViewById(R.id.uiv_power);
            uiv_dynamic = mRootView.findViewById(R.id.uiv_dynamic);
            ctv_sleep = mRootView.findViewById(R.id.ctv_sleep);
            tv_gear_value = mRootView.findViewById(R.id.tv_gear_value);
            tv_time_value = mRootView.findViewById(R.id.tv_time_value);
            bar_gear = mRootView.findViewById(R.id.bar_gear);
            bar_timing = mRootView.findViewById(R.id.bar_timing);
            uiv_swing_play_pause.setOnClickListener(mOnClickListener);
            ctv_normal.setOnClickListener(mOnClickListener);
            uiv_power.setOnClickListener(mOnClickListener);
            ctv_sleep.setOnClickListener(mOnClickListener);
            uiv_dynamic.setOnClickListener(mOnClickListener);
            bar_gear.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            bar_timing.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            // A no-argument Handler binds to the calling thread's looper, which is the main thread
            // in onCreateView, so posted sends run on the UI thread.
            mHandler = new Handler();
            DownloadHelper helper = new DownloadHelper();
            helper.setDownloadNoticeListener(new DownloadHelper.DownloadNoticeListener() {
                @Override
                public void onDownloadSuccess(String code) {
                    setLogo(code);
                }

                @Override
                public void onDownloadFailed(String code) {

                }
            });
        }
        // A reused view may still be attached to an earlier container, and a View can have only
        // one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Uses tv_state without checking mRootView, so it must be called after onCreateView; a null or
     * empty name shows the disconnected text and resets the controls.
     */
    public void updateDeviceName(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            tv_state.setText(R.string.device_disconnected);
            powerOff();
        } else {
            tv_state.setText(deviceName);
        }
    }

    public void updateBtState(boolean isOn, String data) {
        if (mRootView != null) {
            if (isOn) {
                tv_state.setText(R.string.device_connected);
                // data must be non-null when isOn is true; the dynamic button is shown only when
                // data starts with OrderSet.mManufactureData_2.
                if (data.startsWith(OrderSet.mManufactureData_2)) {
                    uiv_dynamic.setVisibility(View.VISIBLE);
                } else {
                    uiv_dynamic.setVisibility(View.INVISIBLE);
                }
            } else {
                tv_state.setText(R.string.device_disconnected);
                powerOff();
                uiv_dynamic.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Does nothing before the view exists. Otherwise it resets the controls to the off state and
     * blocks every command but the power toggle until a power-on or mode notice arrives. When a
     * bar moves, setProgress(0) fires onProgressChanged with fromUser false, which updates the
     * bar's label and clears its FromUser flag; no command is sent, since sends come only from
     * clicks and touch tracking.
     */
    public void powerOff() {
        if (mRootView != null) {
            uiv_power.getDrawable().setLevel(0);
            uiv_swing_play_pause.getDrawable().setLevel(0);
            mChairAnimation.stop();
            mChairAnimation.selectDrawable(0);
            bar_gear.setProgress(0);
            bar_timing.setProgress(0);
            isPowerOff = true;
        }
    }

    /**
     * Finds the first LogoRecord with this code. No match leaves the image as it is, bytes that do
     * not decode give a null bitmap and an empty image, and exceptions such as a null photo are
     * logged and ignored.
     */
    public void setLogo(String code) {
        try {
            LogoRecord logoRecord = LitePal.where("code = ?", code).findFirst(LogoRecord.class);
            if (logoRecord != null) {
                iv_logo.setImageBitmap(BitmapFactory.decodeByteArray(logoRecord.photo, 0, logoRecord.photo.length));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The data is matched as lowercase hex, so OrderSet's prefixes must be lowercase to match, and
     * the first matching prefix wins. Any exception, such as a gear notice shorter than four
     * bytes, is caught and logged.
     */
    public void notice(byte[] data) {
        try {
            String hexValue = Convert.bytesToHexString(data).toLowerCase();
            if (hexValue.startsWith(OrderSet.notice_power_off) || hexValue.startsWith(OrderSet.notice_mode_off)) {
                powerOff();
            } else if (hexValue.startsWith(OrderSet.notice_mode_usb)) {
                // Each of these mode notices, like power-on, marks the device as on and lights the
                // power button.
                isPowerOff = false;
                uiv_power.getDrawable().setLevel(1);
            } else if (hexValue.startsWith(OrderSet.notice_mode_bt)) {
                isPowerOff = false;
                uiv_power.getDrawable().setLevel(1);
            } else if (hexValue.startsWith(OrderSet.notice_mode_flash)) {
                isPowerOff = false;
                uiv_power.getDrawable().setLevel(1);
            } else if (hexValue.startsWith(OrderSet.notice_mode_free)) {
                isPowerOff = false;
                uiv_power.getDrawable().setLevel(1);
            } else if (hexValue.startsWith(OrderSet.notice_power_on)) {
                isPowerOff = false;
                uiv_power.getDrawable().setLevel(1);
            } else if (hexValue.startsWith(OrderSet.notice_gear)) {
                // Byte 2 is the gear and byte 3 the stop flag, each read unsigned. For example,
                // 0x03 and 0x00 there mean running at gear 3, while gear 0 or flag 1 means
                // stopped.
                int gear = data[2] & 0xff;
                int flag = data[3] & 0xff;
                if (gear == 0 || flag == 1) {
                    uiv_swing_play_pause.getDrawable().setLevel(0);
                    mChairAnimation.stop();
                    mChairAnimation.selectDrawable(0);
                } else {
                    uiv_swing_play_pause.getDrawable().setLevel(1);
                    mChairAnimation.start();
                }
                // During a drag, and right after it, the bar is left where the user set it. The
                // first notice after release only clears mGearBarFromUser; a later notice then
                // moves the bar to the device's gear if it differs.
                if (mGearBarFromUser) {
                    if (!mGearBarMove) {
                        mGearBarFromUser = false;
                    }
                } else {
                    if (mGearBarMove) {
                        //do nothing
                    } else {
                        int progress = bar_gear.getProgress();
                        if (progress != gear) {
                            bar_gear.setProgress(gear);
                        }
                    }
                }
            } else if (hexValue.startsWith(OrderSet.notice_timing)) {
                // Byte 2 is applied directly as bar progress, which is the index behind the labels
                // rather than the displayed value; the bar follows the same drag rules as the gear
                // bar.
                int timing = data[2] & 0xff;
                if (mTimingBarFromUser) {
                    if (!mTimingBarMove) {
                        mTimingBarFromUser = false;
                    }
                } else {
                    if (mTimingBarMove) {
                        //do nothing
                    } else {
                        int progress = bar_timing.getProgress();
                        if (progress != timing) {
                            bar_timing.setProgress(timing);
                        }
                    }
                }
            } else if (hexValue.startsWith(OrderSet.notice_sleep_off)) {
                // Normal and sleep are checked as a pair, so exactly one of the two shows as
                // active after either notice.
                ctv_normal.setChecked(true);
                ctv_sleep.setChecked(false);
            } else if (hexValue.startsWith(OrderSet.notice_sleep_on)) {
                ctv_normal.setChecked(false);
                ctv_sleep.setChecked(true);
            } else if (hexValue.startsWith(OrderSet.notice_dynamic_off)){
                // Dynamic notices only set the button level, which the dynamic click handler reads
                // to choose the next command.
                uiv_dynamic.getDrawable().setLevel(0);
            }else if (hexValue.startsWith(OrderSet.notice_dynamic_on)){
                uiv_dynamic.getDrawable().setLevel(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

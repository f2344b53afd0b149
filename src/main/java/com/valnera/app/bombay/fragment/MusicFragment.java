/*
 * Drives a music control screen for a device reached over a BLE link. Button clicks and volume
 * drags become OrderSet command byte arrays sent through mMainListener.writeValue. Notification
 * packets come back through notice, are matched by hex prefix, and update the mode icons, play
 * state, volume bar and track name. The flags isPowerOff, isBtMode, isBtOnline and isUsbOnline are
 * set only by notice and powerOff, and the click handlers check them before sending anything.
 * Phone-side A2DP playback is reported in through changePlayState, updatePlayState,
 * updateMusicInfo and updatePlayList, which do their work only after onCreateView has built the
 * views. After a play command, a retry loop keeps resending silent play commands until audio
 * actually starts.
 */
package com.valnera.app.bombay.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.hjq.toast.ToastUtils;
import com.valnera.app.bombay.OrderSet;
import com.valnera.app.bombay.R;
import com.valnera.app.bombay.activity.MusicAddActivity;
import com.valnera.bt.Convert;
import com.valnera.music.MusicInfo;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.permission.PermissionItem;
import com.valnera.widget.CdView;
import com.valnera.widget.MarqueeTextView;
import com.valnera.widget.UIImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment whose view is inflated once and kept in mRootView, so its listeners, launcher, dialog
 * and state survive repeated onCreateView calls.
 */
public class MusicFragment extends BaseFragment {

    private CdView iv_music_record;

    private UIImageView uiv_mode_phone, uiv_mode_usb, uiv_mode_swing, uiv_music_play_mode, uiv_music_play_pause;

    private MarqueeTextView tv_music_name;

    private SeekBar bar_vol;
    private TextView tv_vol;

    /**
     * mVolume holds the last level the device reported. mMaxVolume is the seek bar's upper bound;
     * it starts at 9 and is replaced only when a volume notice carries a usable maximum.
     */
    private int mVolume = 5, mMaxVolume = 9;

    /**
     * Buffers hex text of the current track name across several notification packets. A
     * current-music notice resets it, name chunks append to it, and the final chunk triggers
     * decoding and clears it.
     */
    private String name_unicode_hex = "";

    /**
     * mBarFromUser records whether the latest progress change came from touch, and mBarMove is
     * true while a finger is on the bar. Together they keep device volume echoes from snapping the
     * bar back during or right after a drag.
     */
    private boolean mBarFromUser = false, mBarMove = false;

    /**
     * Resends the bar's progress every 200 ms while dragging. It reposts itself only inside the
     * condition, so the loop ends on its own once the drag stops, the BLE link drops or the device
     * is off.
     */
    private final Runnable mBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBarMove && mMainListener.checkBleState() && !isPowerOff) {
                byte[] order = OrderSet.write_set_volume;
                // Byte index 2 of the volume command carries the level. Progress never exceeds
                // mMaxVolume, which comes from one unsigned byte and so is at most 255; the cast
                // therefore keeps the level's eight bits.
                order[2] = (byte) bar_vol.getProgress();
                mMainListener.writeValue(order);
                mHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Device state mirrored from notifications: power off, phone (Bluetooth) mode active, and
     * whether the device reports its Bluetooth and USB sources as online.
     */
    private boolean isPowerOff = false, isBtMode = false, isBtOnline = false, isUsbOnline = false;

    /**
     * Set when the user starts playback and cleared on pause, on failure or on an A2DP disconnect
     * notice. The play retry loop stops as soon as it reads false.
     */
    private boolean needPlaying = false;

    /**
     * Counts rounds of the play retry loop. It is reset to 0 on every accepted play click, and the
     * fifth round triggers a resume attempt.
     */
    private int playCount = 0;

    /**
     * Returns true only when storage read permission is already held. Otherwise it opens
     * PermissionActivity with that single permission and returns false, so the caller must
     * remember the request and act on it later.
     */
    private boolean checkMusicPermission() {
        boolean result = false;
        if (!PermissionHelper.checkPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Intent intent = new Intent(getContext(), PermissionActivity.class);
            ArrayList<PermissionItem> permissionItems = new ArrayList<>();
            PermissionItem externalStorage = new PermissionItem(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            externalStorage.setPermissionId(getContext());
            permissionItems.add(externalStorage);
            intent.putExtra(PermissionActivity.PERMISSION_LIST, permissionItems);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, listeners, the result launcher and the dialog are created only on the first call.
        // Later calls reuse the cached root.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_music, container, false);
            // The handler is bound to the looper of the thread running onCreateView, so every
            // delayed runnable posted here runs on that same thread and can touch the views.
            mHandler = new Handler(Looper.myLooper());

            iv_music_record = mRootView.findViewById(R.id.iv_music_record);
            tv_music_name = mRootView.findViewById(R.id.tv_music_name);
            uiv_mode_phone = mRootView.findViewById(R.id.uiv_mode_phone);
            uiv_mode_usb = mRootView.findViewById(R.id.uiv_mode_usb);
            uiv_mode_swing = mRootView.findViewById(R.id.uiv_mode_swing);
            uiv_music_play_mode = mRootView.findViewById(R.id.uiv_music_play_mode);
            UIImageView uiv_music_last = mRootView.findViewById(R.id.uiv_music_last);
            uiv_music_play_pause = mRootView.findViewById(R.id.uiv_music_play_pause);
            UIImageView uiv_music_next = mRootView.findViewById(R.id.uiv_music_next);
            UIImageView uiv_music_list = mRootView.findViewById(R.id.uiv_music_list);

            bar_vol = mRootView.findViewById(R.id.bar_vol);
            // The maximum is set before any progress is applied, so a device level above the
            // default range isn't clamped by the bar.
            bar_vol.setMax(mMaxVolume);
            tv_vol = mRootView.findViewById(R.id.tv_vol);

            uiv_mode_phone.setOnClickListener(mOnClickListener);
            uiv_mode_usb.setOnClickListener(mOnClickListener);
            uiv_mode_swing.setOnClickListener(mOnClickListener);
            uiv_music_play_mode.setOnClickListener(mOnClickListener);
            uiv_music_last.setOnClickListener(mOnClickListener);
            uiv_music_play_pause.setOnClickListener(mOnClickListener);
            uiv_music_next.setOnClickListener(mOnClickListener);
            uiv_music_list.setOnClickListener(mOnClickListener);

            bar_vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every change overwrites the flag. Progress set from notice arrives with
                    // fromUser false, which lets the next echo move the bar again.
                    mBarFromUser = fromUser;
                    tv_vol.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mBarMove = true;
                    // Posting the runnable right away sends the first volume command at the moment
                    // the drag starts, not 200 ms later.
                    mHandler.post(mBarRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mBarMove = false;
                    try {
                        // Stops the repeating send and, 300 ms later, sends the final position
                        // once. This leaves the device on the value where the finger lifted. If
                        // the device is off, a toast is shown instead.
                        mHandler.removeCallbacks(mBarRunnable);
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                byte[] order = OrderSet.write_set_volume;
                                order[2] = (byte) bar_vol.getProgress();
                                if (mMainListener.checkBleState()) {
                                    if (isPowerOff) ToastUtils.show(R.string.please_turn_on_first);
                                    else mMainListener.writeValue(order);
                                }
                            }
                        }, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Registered once because of the mRootView guard. When the add screen returns OK, the
            // stored music list is reloaded and pushed to both the host and the list dialog.
            mMusicAddLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) ->{
                if (result.getResultCode() == Activity.RESULT_OK) {
                    List<MusicInfo> musicInfoList = MusicInfo.getMusicRecordList();
                    mMainListener.updatePlayList(musicInfoList);
                    mMusicListDialog.setMusicList(musicInfoList);
                }
            });

            mMusicListDialog = new MusicListDialog(getContext());
            mMusicListDialog.setOnMusicListListener(new MusicListDialog.OnMusicListListener() {
                @Override
                public void onMusicClick(int position) {
                    if (isPowerOff)
                        ToastUtils.show(R.string.please_turn_on_first);
                    else {
                        // A tapped track is played only when the device's Bluetooth is online or
                        // an A2DP address is known. Otherwise the system Bluetooth settings open
                        // with a prompt to connect.
                        if (isBtOnline || mMainListener.checkA2dpAddress()) {
                            mMainListener.playMusicInfo(position, 0);
                        } else if (!isBtOnline && !mMainListener.checkA2dpAddress()) {
                            final Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            ToastUtils.show(R.string.please_connect_audio_bluetooth);
                        }
                    }
                }

                @Override
                public void onMusicUpdate() {
                    // Without permission, the add request is remembered in mShowAddMusic. The next
                    // updatePlayList call then opens the add screen instead of refreshing the
                    // list.
                    if (checkMusicPermission()) {
                        Intent intent = new Intent(getContext(), MusicAddActivity.class);
                        mMusicAddLauncher.launch(intent);
                    } else {
                        mShowAddMusic = true;
                    }
                }
            });

            // Used only for isMusicActive checks, which tell whether the phone is really
            // outputting audio.
            mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }

        // A View can have only one parent, and the reused root may still be attached to the
        // container from an earlier call, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Resumes phone playback only while the device is in phone mode and an A2DP address is known.
     * In any other mode it does nothing beyond the power-off toast.
     */
    public void resumePlayer() {
        if (mMainListener.checkBleState()) {
            if (isPowerOff) {
                ToastUtils.show(R.string.please_turn_on_first);
            } else if (isBtMode) {
                if (mMainListener.checkA2dpAddress()) {
                    mMainListener.resumePlayer();
                }
            }
        }
    }

    /**
     * Clears all three mode icons, stops the record animation, resets play/pause and the name, and
     * pauses the phone player. The online flags are left unchanged, so the next mode switch still
     * knows which sources are available.
     */
    public void powerOff() {
        isBtMode = false;
        isPowerOff = true;
        uiv_mode_phone.getDrawable().setLevel(0);
        uiv_mode_usb.getDrawable().setLevel(0);
        uiv_mode_swing.getDrawable().setLevel(0);
        iv_music_record.stopAnimator();
        uiv_music_play_pause.getDrawable().setLevel(0);
        tv_music_name.setText("");
        mMainListener.pausePlayer();
    }

    /**
     * The first matching prefix wins. The order of the checks therefore decides which branch
     * handles a packet whose hex starts with more than one of the prefixes.
     */
    @Override
    public void notice(byte[] value) {
        try {
            // The packet is rendered as lowercase hex once, and every prefix test and substring
            // below works on that string. Numeric fields are read from the raw bytes instead.
            final String hexValue = Convert.bytesToHexString(value).toLowerCase();
            if (hexValue.startsWith(OrderSet.notice_play)) {
                iv_music_record.startAnimator();
                uiv_music_play_pause.getDrawable().setLevel(1);
            } else if (hexValue.startsWith(OrderSet.notice_pause)) {
                iv_music_record.stopAnimator();
                uiv_music_play_pause.getDrawable().setLevel(0);
            } else if (hexValue.startsWith(OrderSet.notice_power_off) || hexValue.startsWith(OrderSet.notice_mode_off)) {
                // After power off, play/pause goes back to the plain listener without debounce.
                powerOff();
                uiv_music_play_pause.setOnClickListener(mOnClickListener);
            } else if (hexValue.startsWith(OrderSet.notice_mode_bt)) {
                tv_music_name.setText("");
                isBtMode = true;
                isPowerOff = false;
                uiv_mode_phone.getDrawable().setLevel(1);
                uiv_mode_usb.getDrawable().setLevel(0);
                uiv_mode_swing.getDrawable().setLevel(0);
                // Only phone mode uses the two-second debounced play/pause listener, because there
                // each press can start the phone-side retry loop.
                uiv_music_play_pause.setOnClickListener(mNoDoubleClickListener);
            } else if (hexValue.startsWith(OrderSet.notice_mode_usb)) {
                tv_music_name.setText("");
                isBtMode = false;
                isPowerOff = false;
                uiv_mode_phone.getDrawable().setLevel(0);
                uiv_mode_usb.getDrawable().setLevel(1);
                uiv_mode_swing.getDrawable().setLevel(0);
                uiv_music_play_pause.setOnClickListener(mOnClickListener);
            } else if (hexValue.startsWith(OrderSet.notice_mode_flash)) {
                tv_music_name.setText("");
                isBtMode = false;
                isPowerOff = false;
                uiv_mode_phone.getDrawable().setLevel(0);
                uiv_mode_usb.getDrawable().setLevel(0);
                uiv_mode_swing.getDrawable().setLevel(1);
                tv_music_name.setText("");
                uiv_music_play_pause.setOnClickListener(mOnClickListener);
            } else if (hexValue.startsWith(OrderSet.notice_mode_free)) {
                isBtMode = false;
                isPowerOff = false;
                uiv_mode_phone.getDrawable().setLevel(0);
                uiv_mode_usb.getDrawable().setLevel(0);
                uiv_mode_swing.getDrawable().setLevel(0);
                iv_music_record.stopAnimator();
                uiv_music_play_pause.getDrawable().setLevel(0);
                tv_music_name.setText("");
                mMainListener.pausePlayer();
                uiv_music_play_pause.setOnClickListener(mOnClickListener);
            } else if (hexValue.startsWith(OrderSet.notice_volume)) {
                // Byte 2 is the level, masked to 0..255 so values above 127 don't turn negative.
                mVolume = 0xff & value[2];
                // A hex length of at least 8 means at least four bytes, so value[3] exists. A new
                // maximum is accepted only if it is positive, not below the current level, and
                // different. For example, level 7 with max 15 gives a bar of 0..15, while max 5
                // with level 7 is ignored.
                if (hexValue.length() >= 8) {
                    int max_volume = 0xff & value[3];
                    if (max_volume > 0 && max_volume >= mVolume && mMaxVolume != max_volume) {
                        mMaxVolume = max_volume;
                        bar_vol.setMax(mMaxVolume);
                    }
                }

                // The device echo moves the bar only when no drag is in progress and the last
                // change wasn't a touch. For example, after a drag ends at 6, the first echo only
                // clears mBarFromUser and leaves the bar at 6; the next echo sets the bar to the
                // reported level.
                if (!mBarFromUser) {
                    if (!mBarMove) {
                        if (bar_vol.getProgress() != mVolume)
                            bar_vol.setProgress(mVolume);
                    }
                } else {
                    if (!mBarMove)
                        mBarFromUser = false;
                }
            } else if (hexValue.startsWith(OrderSet.notice_current_music)) {
                // Starts a new track name, dropping any partial chunks left from an earlier name.
                name_unicode_hex = "";
            } else if (hexValue.startsWith(OrderSet.notice_current_music_name_unicode_stop)) {
                // substring(8) drops the first four bytes of the chunk before appending. The whole
                // accumulated name is then decoded, shown and cleared.
                name_unicode_hex += hexValue.substring(8);

                String name = Convert.unicodeToString(Convert.notice2unicode(name_unicode_hex));
                tv_music_name.setText(name);
                name_unicode_hex = "";
            } else if (hexValue.startsWith(OrderSet.notice_current_music_name_unicode)) {
                // Intermediate name chunks are only appended; nothing is shown until the final
                // chunk arrives.
                name_unicode_hex += hexValue.substring(8);
            } else if (hexValue.startsWith(OrderSet.notice_a2dp_disconnected) && !mAudioManager.isMusicActive()) {
                iv_music_record.stopAnimator();
                uiv_music_play_pause.getDrawable().setLevel(0);
                tv_music_name.setText("");
                needPlaying = false;
                ToastUtils.show(R.string.no_song_or_no_app);
            } else if (hexValue.startsWith(OrderSet.notice_flash_music_number)) {
                // The flash track number, read as an unsigned byte, is shown as the music label
                // joined to the formatted number with an underscore.
                int number = value[2] & 0xff;
                String name = getString(R.string.music) + '_' + MusicInfo.unitFormat(number);
                tv_music_name.setText(name);
            } else if (hexValue.startsWith(OrderSet.notice_mode_online)) {
                // Byte 2 flags the USB source and byte 4 the Bluetooth source, each counting as
                // online only when exactly 1. The device is then asked for its audio address.
                if (value[2] == 1) isUsbOnline = true;
                else isUsbOnline = false;
                if (value[4] == 1) isBtOnline = true;
                else isBtOnline = false;
                mMainListener.writeValue(OrderSet.write_get_audio_address);
            } else if (hexValue.startsWith(OrderSet.notice_audio_address)) {
                // Takes hex characters 4 to 16, which are the six bytes after a two-byte header.
                Convert.valueToAddress(hexValue.substring(4, 16));
            }
        } catch (Exception e) {
            // Any exception, such as a packet too short for an index above, is printed and the
            // packet is dropped, so later notifications still get processed.
            e.printStackTrace();
        }
    }

    /**
     * mA2dpState is stored before the guards, so the play retry loop sees it even outside phone
     * mode or before the view exists. When audio plays but the host reports it isn't playing its
     * own list, the dialog highlight and the name are cleared.
     */
    public void changePlayState(boolean playing) {
        mA2dpState = playing;
        if (!isBtMode || mRootView == null) return;

        if (playing) {
            iv_music_record.startAnimator();
            uiv_music_play_pause.getDrawable().setLevel(1);
            if (!mMainListener.getPlaying()) {
                mMusicListDialog.setMusicState(false);
                tv_music_name.setText("");
            }
        } else {
            iv_music_record.stopAnimator();
            uiv_music_play_pause.getDrawable().setLevel(0);
            tv_music_name.setText("");
        }
    }

    /**
     * Mirrors the host player's state into the list dialog. While playing, it shows the current
     * track's title, or its display name when the title is empty.
     */
    public void updatePlayState(boolean playing) {
        if (mRootView == null) {
            return;
        }
        mMusicListDialog.setMusicState(playing);
        if (playing) {
            MusicInfo musicInfo = mMusicListDialog.getCurrentMusicInfo();
            if (musicInfo != null) {
                if (!TextUtils.isEmpty(musicInfo.mTitle)) {
                    tv_music_name.setText(musicInfo.mTitle);
                } else {
                    tv_music_name.setText(musicInfo.mDisplayName);
                }
            }
        } else {
            tv_music_name.setText("");
        }
    }

    /**
     * The play mode value is used directly as the icon's drawable level. The null check allows
     * calls before the view is built.
     */
    public void updatePlayMode(int mode) {
        if (uiv_music_play_mode != null) {
            uiv_music_play_mode.getDrawable().setLevel(mode);
        }
    }

    /**
     * Highlights the given position in the dialog and shows the track's title, falling back to the
     * display name. A null MusicInfo updates only the highlight.
     */
    public void updateMusicInfo(int position, MusicInfo musicInfo) {
        if (mRootView == null) {
            return;
        }
        mMusicListDialog.setCurrentMusic(position);
        if (musicInfo != null) {
            if (!TextUtils.isEmpty(musicInfo.mTitle)) {
                tv_music_name.setText(musicInfo.mTitle);
            } else {
                tv_music_name.setText(musicInfo.mDisplayName);
            }
        }
    }

    public void updatePlayList(List<MusicInfo> musicInfoList) {
        // While an add request is pending, the next list update opens the add screen instead of
        // refreshing the list, and clears the request.
        if (!mShowAddMusic) {
            mMusicListDialog.setMusicList(musicInfoList);
        } else {
            mShowAddMusic = false;
            Intent intent = new Intent(getContext(), MusicAddActivity.class);
            mMusicAddLauncher.launch(intent);
        }
    }

    /**
     * Cached root view, null until the first onCreateView. The update methods return early while
     * it is null.
     */
    private View mRootView;

    private Handler mHandler;

    private ActivityResultLauncher mMusicAddLauncher;

    private MusicListDialog mMusicListDialog;

    /**
     * Debounce window in milliseconds for mNoDoubleClickListener.
     */
    private static final int MIN_CLICK_DELAY_TIME = 2000;

    /**
     * Dispatches on the clicked view's id. Each case first checks the BLE link and does nothing if
     * it is down, then answers a powered-off device with a toast instead of a command.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_mode_phone:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff) {
                            ToastUtils.show(R.string.please_turn_on_first);
                        } else if (isBtOnline && mMainListener.checkA2dpAddress()) {
                            mMainListener.writeValue(OrderSet.write_mode_bt);
                        } else if (isBtOnline && mMainListener.checkA2dpAddress()) {
                        } else {
                            ToastUtils.show(R.string.please_connect_audio_bluetooth);
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    final Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            }, 1000);
                        }
                    }
                    break;
                case R.id.uiv_mode_usb:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff) {
                            ToastUtils.show(R.string.please_turn_on_first);
                        } else if (isUsbOnline) {
                            // A silent pause is sent first, and the mode command follows 200 ms
                            // later, so the two writes reach the device as separate commands in
                            // that order.
                            mMainListener.writeValue(OrderSet.write_pause_no_voice);
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    mMainListener.writeValue(OrderSet.write_mode_usb);
                                }
                            }, 200);
                        } else {
                            ToastUtils.show(R.string.please_insert_usb);
                        }
                    }
                    break;
                case R.id.uiv_mode_swing:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff) {
                            ToastUtils.show(R.string.please_turn_on_first);
                        } else {
                            mMainListener.writeValue(OrderSet.write_pause_no_voice);
                            mHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    mMainListener.writeValue(OrderSet.write_mode_flash);
                                }
                            }, 200);
                        }
                    }
                    break;
                case R.id.uiv_music_play_mode:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff)
                            ToastUtils.show(R.string.please_turn_on_first);
                        else {
                            // Play mode cycling is handled by the phone-side player, so it is only
                            // offered in phone mode.
                            if (isBtMode) {
                                mMainListener.changePlayMode();
                            } else
                                ToastUtils.show(R.string.only_phone_mode);
                        }
                    }
                    break;
                case R.id.uiv_music_last:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff)
                            ToastUtils.show(R.string.please_turn_on_first);
                        else
                            mMainListener.writeValue(OrderSet.write_last);
                    }
                    break;
                case R.id.uiv_music_play_pause:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff)
                            ToastUtils.show(R.string.please_turn_on_first);
                        else {
                            // The icon's level serves as the current play state. Thanks to
                            // short-circuiting, only the command matching that level is written,
                            // and the UI flips only if writeValue returns true.
                            if (uiv_music_play_pause.getDrawable().getLevel() == 1 && mMainListener.writeValue(OrderSet.write_pause)) {
                                needPlaying = false;
                                iv_music_record.stopAnimator();
                                uiv_music_play_pause.getDrawable().setLevel(0);
                            } else if (uiv_music_play_pause.getDrawable().getLevel() == 0 && mMainListener.writeValue(OrderSet.write_play)) {
                                needPlaying = true;
                                playCount = 0;
                                iv_music_record.startAnimator();
                                uiv_music_play_pause.getDrawable().setLevel(1);
                                // Play is confirmed 1.5 s after the command. If phone audio still
                                // hasn't started, a silent play is resent every 500 ms.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isBtMode) {
                                            if (isBtOnline || mMainListener.checkA2dpAddress()) {
                                                if (!mA2dpState && !mAudioManager.isMusicActive() && needPlaying) {
                                                    mMainListener.writeValue(OrderSet.write_play_no_voice);

                                                    // The runnable reposts itself while it is in phone
                                                    // mode, connected, without A2DP playback or active
                                                    // music, and needPlaying is true. Rounds run at
                                                    // about 1.5, 2.0, 2.5, 3.0 and 3.5 s, so the fifth
                                                    // lands near 3.5 s. Past the fifth round the loop
                                                    // keeps resending until one of the conditions fails.
                                                    mHandler.postDelayed(this, 500);

                                                    playCount++;

                                                    if (playCount == 5) {
                                                        // On the fifth round, the phone player is asked to
                                                        // resume. If that fails, the UI is reset and
                                                        // needPlaying is cleared, which ends the loop on its
                                                        // next run.
                                                        if (!mMainListener.resumePlayer()) {
                                                            iv_music_record.stopAnimator();
                                                            uiv_music_play_pause.getDrawable().setLevel(0);
                                                            tv_music_name.setText("");
                                                            needPlaying = false;
                                                            ToastUtils.show(R.string.no_song_or_no_app);
                                                        }
                                                    }
                                                }
                                            } else {
                                                ToastUtils.show(R.string.please_connect_audio_bluetooth);
                                                mHandler.postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        final Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                        startActivity(intent);
                                                    }
                                                }, 1000);
                                            }
                                        }
                                    }
                                }, 1500);
                            }
                        }
                    }
                    break;
                case R.id.uiv_music_next:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff)
                            ToastUtils.show(R.string.please_turn_on_first);
                        else
                            mMainListener.writeValue(OrderSet.write_next);
                    }
                    break;
                case R.id.uiv_music_list:
                    if (mMainListener.checkBleState()) {
                        if (isPowerOff)
                            ToastUtils.show(R.string.please_turn_on_first);
                        else if (isBtMode)
                            mMusicListDialog.show();
                        else
                            ToastUtils.show(R.string.only_phone_mode);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs the same play/pause logic as the plain listener but ignores clicks within
     * MIN_CLICK_DELAY_TIME of the last accepted one. Ignored clicks skip even the BLE check.
     * lastClickTime belongs to this listener instance.
     */
    public View.OnClickListener mNoDoubleClickListener = new View.OnClickListener() {
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The difference must be strictly greater than 2000. A click at 0 ms is accepted, one
            // at 1500 ms or exactly 2000 ms is ignored, and one at 2100 ms is accepted.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                if (mMainListener.checkBleState()) {
                    if (isPowerOff) {
                        ToastUtils.show(R.string.please_turn_on_first);
                    } else {
                        if (uiv_music_play_pause.getDrawable().getLevel() == 1 && mMainListener.writeValue(OrderSet.write_pause)) {
                            needPlaying = false;
                            iv_music_record.stopAnimator();
                            uiv_music_play_pause.getDrawable().setLevel(0);
                        } else if (uiv_music_play_pause.getDrawable().getLevel() == 0 && mMainListener.writeValue(OrderSet.write_play)) {
                            needPlaying = true;
                            playCount = 0;
                            iv_music_record.startAnimator();
                            uiv_music_play_pause.getDrawable().setLevel(1);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isBtMode) {
                                        if (isBtOnline || mMainListener.checkA2dpAddress()) {
                                            if (!mA2dpState && !mAudioManager.isMusicActive() && needPlaying) {
                                                mMainListener.writeValue(OrderSet.write_play_no_voice);

                                                mHandler.postDelayed(this, 500);

                                                playCount++;

                                                if (playCount == 5) {
                                                    if (!mMainListener.resumePlayer()) {
                                                        iv_music_record.stopAnimator();
                                                        uiv_music_play_pause.getDrawable().setLevel(0);
                                                        tv_music_name.setText("");
                                                        needPlaying = false;
                                                        ToastUtils.show(R.string.no_song_or_no_app);
                                                    }
                                                }
                                            }
                                        } else {
                                            ToastUtils.show(R.string.please_connect_audio_bluetooth);
                                            mHandler.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    final Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(intent);
                                                }
                                            }, 1000);
                                        }
                                    }
                                }
                            }, 1500);
                        }
                    }
                }
            }
        }
    };

    /**
     * Set once in onCreateView and read by the play retry loop and the A2DP disconnect branch of
     * notice.
     */
    private AudioManager mAudioManager;

    /**
     * Last playback state passed to changePlayState. The play retry loop stops resending once it
     * is true.
     */
    private boolean mA2dpState = false;

    /**
     * Set when an add-music request is waiting for storage permission. updatePlayList consumes it.
     */
    private boolean mShowAddMusic = false;
}

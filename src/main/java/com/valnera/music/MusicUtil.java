/*
 * Shared constants: play modes held in MusicService's mPlayMode, codes placed in Message.what for
 * the client Messenger, and Bundle extra keys.
 */
package com.valnera.music;

public class MusicUtil
{
    // 播放模式
    public static final int MODE_LOOP     = 0; // 顺序循环播放
    public static final int MODE_SINGLE   = 1; // 单曲循环
    /**
     * Must stay the highest mode, since changePlayMode and setPlayMode treat it as the upper
     * bound.
     */
    public static final int MODE_RANDOM   = 2; // 随机播放

    public static final int ACTION_NO = 0;
    public static final int ACTION_PLAY = 1 ;
    public static final int ACTION_PLAY_LAST = 2 ;
    public static final int ACTION_PLAY_NEXT = 3 ;

    /* 要发送的消息 */
    public static final int MESSAGE_CURRENT_MUSIC_CHANGED = 1;
    /**
     * Sent with a boolean under EXTRA_PLAY_STATE.
     */
    public static final int MESSAGE_PLAY_STATE_CHANGED = 2;
    /**
     * The mode value is carried in arg1.
     */
    public static final int MESSAGE_PLAY_MODE_CHANGED = 3 ;
    public static final int MESSAGE_FFT_DATA_CAPTURE = 4 ;
    public static final int MESSAGE_WAVE_FORM_DATA_CAPTURE = 5 ;
    public static final int MESSAGE_AUDIO_LIST_CHANGED = 6 ;
    public static final int MESSAGE_AUDIO_LIST_CHANGED_FINISH = 7 ;

    /**
     * Bundle key for the boolean that tells whether the player is playing.
     */
    public static final String EXTRA_PLAY_STATE = "com.valnera.music.extra.PLAY_STATE";
    public static final String EXTRA_DATA_CAPTURE = "com.valnera.music.extra.DATA_CAPTURE";
    public static final String EXTRA_SAMPLING_RATE = "com.valnera.music.extra.SAMPLING_RATE";
}

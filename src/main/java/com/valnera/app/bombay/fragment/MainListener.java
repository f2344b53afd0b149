package com.valnera.app.bombay.fragment;

import com.valnera.music.MusicInfo;

import java.util.List;

/**
 * Calls a host provides to the fragments for Bluetooth state, writing data and player control.
 */
public interface MainListener {
    /**
     * 检查连接Bluetooth状态
     *
     * @return
     */
    boolean checkBleState();

    /**
     * 检查便携蓝牙状态
     *
     * @return
     */
    boolean checkA2dpAddress();

    /**
     * 写入数据
     *
     * @param value
     * @return
     */
    boolean writeValue(byte[] value);

    /**
     * 上一首
     */
    void playLast();

    /**
     * 下一首
     */
    void playNext();

    /**
     * 更改播放模式
     */
    void changePlayMode();

    /**
     * 播放音乐
     *
     * @param current
     * @param position
     */
    void playMusicInfo(int current, int position);

    /**
     * 更新播放列表
     *
     * @param infoList
     */
    void updatePlayList(List<MusicInfo> infoList);

    /**
     * 获取播放状态
     *
     * @return
     */
    boolean getPlaying();

    /**
     * 停止播放
     */
    void pausePlayer();

    /**
     * 继续播放
     *
     * @return
     */
    boolean resumePlayer();
}

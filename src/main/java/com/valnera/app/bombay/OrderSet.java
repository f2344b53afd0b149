/*
 * Holds the constants shared by the Bluetooth code: GATT service and characteristic UUIDs,
 * advertised manufacturer-data hex prefixes, command byte arrays to write, and hex strings for
 * incoming notifications. Every field is public, static and non-final, so any class can reassign
 * them. The byte arrays are shared mutable objects: an element written by one user is seen by all
 * later users.
 */
package com.valnera.app.bombay;

import java.util.UUID;

public class OrderSet {
    /**
     * A format string with two %s slots, which must be filled in with String.format before use.
     */
    public static final String logo_url = "https://app-photo.example/upload/appIcon/%s_%s_icon.png";

    //fff0服务下的write cmd
    public static UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Both UUIDs are 16-bit short IDs expanded with the standard Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805F9B34FB.
     */
    public static UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");


    /**
     * The same base-UUID form is used here. The uppercase hex does not matter, because
     * UUID.fromString parses hex in either case.
     */
    public static UUID BLE_UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805F9B34FB");
    public static UUID BLE_UUID_NOTIFICATION = UUID.fromString("0000ae02-0000-1000-8000-00805F9B34FB");

    /**
     * The two longer values each begin with this one and add two more bytes. A prefix test with
     * the short value therefore also matches the left and right variants.
     */
    public static String mManufactureData = "5a44004c";//标准蓝牙
    public static String mManufactureData_1 = "5a44004c0103";//左蓝牙
    public static String mManufactureData_2 = "5a44004c0203";//右蓝牙

    /**
     * Each array is written exactly as it stands. Where a command needs a value, such as the
     * volume, any change to its trailing byte changes this shared array.
     */
    public static byte[] write_power = new byte[] {0x01, 0x01};//开关机
    public static byte[] write_play = new byte[] {0x01, 0x02, 0x01};//播放
    public static byte[] write_play_no_voice = new byte[] {0x04, 0x01};//播放-无音量
    public static byte[] write_pause = new byte[] {0x01, 0x02, 0x02};//暂停
    public static byte[] write_pause_no_voice = new byte[] {0x04, 0x02};//暂停-无音量
    public static byte[] write_synchronize = new byte[] {0x01, 0x03};//同步
    public static byte[] write_last = new byte[] {0x03, 0x01, 0x00};//上一首
    public static byte[] write_next = new byte[] {0x03, 0x02, 0x00};//下一首
    public static byte[] write_set_volume = new byte[] {0x04, 0x03, 0x00};//设置音量
    public static byte[] write_mode_off = new byte[] {0x08, 0x00};//模式-关
    public static byte[] write_mode = new byte[] {0x08, 0x01};//模式-普通在线播放
    public static byte[] write_mode_usb = new byte[] {0x08, 0x02};//模式-USB
    public static byte[] write_mode_bt = new byte[] {0x08, 0x05};//模式-蓝牙
    public static byte[] write_mode_flash = new byte[] {0x08, 0x0A};//模式-FLASH
    public static byte[] write_mode_free = new byte[] {0x08, 0x0B};//模式-脱机
    public static byte[] write_get_audio_address = new byte[] {0x09, 0x03};//在线播放地址
    /**
     * Unlike the other 0x30 commands, this one has two trailing bytes, both zero here.
     */
    public static byte[] write_gear = new byte[] {0x30, 0x01, 0x00, 0x00};
    public static byte[] write_timing = new byte[] {0x30, 0x02, 0x00};//定时
    public static byte[] write_sleep_off = new byte[] {0x30, 0x04, 0x00};//睡眠模式-关
    public static byte[] write_sleep_on = new byte[] {0x30, 0x04, 0x01};//睡眠模式-开
    public static byte[] write_dynamic_off = new byte[] {0x30, 0x06, 0x00};//动态模式-关
    public static byte[] write_dynamic_on = new byte[] {0x30, 0x06, 0x01};//动态模式-开

    /**
     * These are lowercase hex strings. For example, notice_play "010201" is the hex spelling of
     * write_play {0x01, 0x02, 0x01}, so received bytes must be turned into lowercase hex before
     * they can be compared.
     */
    public static String notice_power_off = "010100";
    public static String notice_power_on = "010101";
    public static String notice_play = "010201";
    public static String notice_pause = "010202";
    public static String notice_version = "0105";
    public static String notice_last = "030100";
    public static String notice_next = "030200";
    public static String notice_current_music = "0305";//当前播放曲目
    public static String notice_volume = "0403";
    public static String notice_mode_off = "0800";//模式-关
    public static String notice_mode = "0801";//模式-普通在线播放
    public static String notice_mode_usb = "0802";//模式-USB
    public static String notice_mode_bt = "0805";//模式-蓝牙
    /**
     * The lowercase "a" and "b" in these values follow the rule above. Uppercase hex would not
     * match.
     */
    public static String notice_mode_flash = "080a";//模式-FLASH
    public static String notice_mode_free = "080b";//模式-脱机
    public static String notice_mode_online = "0902";//音乐的相应地址-在线播放
    public static String notice_audio_address = "0903";//播放地址
    /**
     * The two strings differ only in their last byte, 01 versus 00.
     */
    public static String notice_current_music_name_unicode = "0c010001";//DL 当前音乐的名称，Unicode 编码，支持中文；
    public static String notice_current_music_name_unicode_stop = "0c010000";//通知后续包是否停止发送数据。
    public static String notice_gear = "3001";
    public static String notice_timing = "3002";//定时
    public static String notice_flash_music_number = "3003";//flash音乐序号
    public static String notice_sleep_off = "300400";//睡眠模式-关
    public static String notice_sleep_on = "300401";//睡眠模式-开
    public static String notice_dynamic_off = "300600";//动态模式-关
    public static String notice_dynamic_on = "300601";//动态模式-开
    public static String notice_a2dp_disconnected = "3005";//A2DP 断开蓝牙连接

}

/*
 * Holds the metadata for one audio track, built either from a stored MusicRecord or from a row in
 * the device's external audio store. Static helpers scan that store, either returning a list or
 * sending each track through a Messenger. Other helpers load stored records and format a number of
 * seconds as mm:ss. Both scans keep only files larger than 819,200 bytes.
 */
package com.valnera.music;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore.Audio.Media;

import com.valnera.app.bombay.database.MusicRecord;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class MusicInfo {
    /**
     * Both constants are static but not final. PATH_ASSETS defaults to 0, which matches the "0"
     * that getAssetsMusicRecordList queries for.
     */
    public static int PATH_ASSETS;
    public static int PATH_EXTERNAL = 1;

    public String mDisplayName;
    public long mID;
    public int mPathType;
    public String mUrl;
    public String mTitle;
    public String mArtist;
    public String mAlbum;
    public long mDuration;
    public long mSize;
    /**
     * This is true for tracks built from stored records and false for tracks found by scanning.
     */
    public boolean mSelect;

    /**
     * The defaults set first are all overwritten from the record, and mSelect ends up true. mID is
     * not set, so it stays 0.
     */
    public MusicInfo(MusicRecord record) {
        this.mPathType = PATH_EXTERNAL;
        this.mUrl = "";
        this.mTitle = "";
        this.mArtist = "";
        this.mSelect = false;
        this.mPathType = record.path_type;
        this.mUrl = record.url;
        this.mTitle = record.title;
        this.mArtist = record.artist;
        this.mDuration = record.duration;
        this.mAlbum = record.album;
        this.mSize = record.size;
        this.mDisplayName = record.display_name;
        this.mSelect = true;
    }

    /**
     * Defaults are external path type, empty url, title and artist, and not selected. The album
     * stays null, and the numeric fields stay 0.
     */
    public MusicInfo(String displayName) {
        this.mPathType = PATH_EXTERNAL;
        this.mUrl = "";
        this.mTitle = "";
        this.mArtist = "";
        this.mSelect = false;
        this.mDisplayName = displayName;
    }

    public static List<MusicInfo> getMusicInfoList(ContentResolver resolver) {
        List<MusicInfo> list = new ArrayList<>();

        // A null projection returns every column. Rows are sorted by TITLE_KEY, so the list comes
        // back in title order.
        Cursor cursor = resolver.query(
                Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                Media.TITLE_KEY);

        // If the cursor has no rows, the loop is skipped and an empty list is returned.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Long size = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
                // The limit is 800 * 1024 = 819,200 bytes. For example, a 500 KB file is skipped
                // and a 900 KB file is kept.
                if (size > 800 * 1024) {
                    MusicInfo musicInfo = new MusicInfo(cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME)));
                    musicInfo.mSelect = false;
                    musicInfo.mID = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID));
                    musicInfo.mTitle = cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));
                    musicInfo.mAlbum = cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM));
                    musicInfo.mArtist = cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
                    musicInfo.mUrl = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                    // MediaStore durations are in milliseconds. The value is read as an int and
                    // then widened to long.
                    musicInfo.mDuration = cursor.getInt(cursor.getColumnIndexOrThrow(Media.DURATION));
                    musicInfo.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
                    list.add(musicInfo);
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
        return list;
    }

    /**
     * Every stored record is converted, and each result has mSelect set to true.
     */
    public static List<MusicInfo> getMusicRecordList() {
        List<MusicInfo> list = new ArrayList<>();
        List<MusicRecord> records = LitePal.findAll(MusicRecord.class);
        for (MusicRecord record : records) {
            list.add(new MusicInfo(record));
        }
        return list;
    }

    public static List<MusicInfo> getAssetsMusicRecordList() {
        List<MusicInfo> list = new ArrayList<>();
        // A path_type of 0 equals PATH_ASSETS, so only records marked as assets are returned.
        List<MusicRecord> records = LitePal.where("path_type =?", "0").find(MusicRecord.class);
        for (MusicRecord record : records) {
            list.add(new MusicInfo(record));
        }
        return list;
    }

    /**
     * Values from 0 to 9 get a leading zero. For example, 7 gives "07", 12 gives "12", and -3
     * gives "-3".
     */
    public static String unitFormat(int i) {
        return (i >= 0 && i < 10) ? "0" + Integer.toString(i) : "" + i;
    }

    /**
     * For example, 125 gives minute 2 and second 5, which formats as "02:05". Minutes never roll
     * over into hours, so 3725 gives "62:05".
     */
    public static String second2MMSS(int seconds) {
        int min = seconds / 60;
        int second = seconds % 60;
        return unitFormat(min) + ":" + unitFormat(second);
    }

    /**
     * Each qualifying track is sent as a MESSAGE_AUDIO_LIST_CHANGED message, and a
     * MESSAGE_AUDIO_LIST_CHANGED_FINISH message always follows, even when the cursor is null or
     * empty.
     */
    public static void getExternalMusic(ContentResolver resolver, Messenger messenger) {
        Cursor cursor = resolver.query(
                Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                Media.TITLE_KEY);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // The size and path are read for every row, but a track is built only when the
                    // size passes the same 819,200-byte limit.
                    Long size = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
                    String url = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
                    if (size > 800 * 1024) {
                        MusicInfo musicInfo = new MusicInfo(cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME)));
                        musicInfo.mUrl = url;
                        musicInfo.mID = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID));
                        musicInfo.mTitle = cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));
                        musicInfo.mAlbum = cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM));
                        musicInfo.mArtist = cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
                        musicInfo.mDuration = cursor.getInt(cursor.getColumnIndexOrThrow(Media.DURATION));
                        musicInfo.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));

                        try {
                            // 找到一首音乐
                            Message message = Message.obtain();
                            message.what = MusicUtil.MESSAGE_AUDIO_LIST_CHANGED;
                            message.obj = musicInfo;
                            messenger.send(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    cursor.moveToNext();
                }
            }
            // The cursor is closed before the finish message is sent, so the receiver gets that
            // message only after all track messages.
            cursor.close();
        }

        try {
            // 扫描结束
            Message message = Message.obtain();
            message.what = MusicUtil.MESSAGE_AUDIO_LIST_CHANGED_FINISH;
            messenger.send(message);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

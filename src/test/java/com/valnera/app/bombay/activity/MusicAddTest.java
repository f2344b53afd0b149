/*
 * Robolectric tests of choosing songs for the play list. MusicAddActivity is opened from the list
 * dialog on the music page, and rows are tapped. Update or cancel then decide what reaches the
 * LitePal MusicRecord table and the music service's play list. A content provider registered under
 * the media authority supplies the audio rows. The second test checks that a storage grant
 * reported twice opens the add screen only once. tap and openAdd are public static helpers that
 * work with any RecyclerView or MainActivity.
 */
package com.valnera.app.bombay.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.AppHost;
import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.R;
import com.valnera.app.bombay.database.MusicRecord;
import com.valnera.music.MusicInfo;
import com.valnera.music.PlaybackTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Choosing songs from the bundled tracks and the media store's audio files. */
@RunWith(RobolectricTestRunner.class)
public class MusicAddTest {
    /** The media store: one song over 800 KiB, one below. */
    public static class MediaStoreAudio extends ContentProvider {
        /**
         * Ignores the projection, selection and sort order and returns the same two rows on every
         * call, so any filtering the app does must happen on its side.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Media._ID, Media.DISPLAY_NAME, Media.TITLE,
                    Media.ALBUM, Media.ARTIST, Media.DATA, Media.DURATION, Media.SIZE});
            // Sizes are in bytes, 900 × 1024 and 800 × 1024. Tapping position 12 stores song.mp3
            // with its path, so this row is the last of the 13 listed.
            cursor.addRow(new Object[]{1, "song.mp3", "Song", "A", "B", "/sdcard/Music/song.mp3", 200000, 900 * 1024});
            cursor.addRow(new Object[]{2, "ring.mp3", "Ring", "A", "B", "/sdcard/Music/ring.mp3", 3000, 800 * 1024});
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as started. Writes are accepted and do
         * nothing, returning null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a row that is not
     * laid out. Idling after the scroll lets layout run, and idling after the click lets posted
     * work finish.
     */
    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHost.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
    }

    /**
     * Each record becomes display_name|url in the order findAll returns, so the list comparisons
     * depend on that order.
     */
    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (MusicRecord record : LitePal.findAll(MusicRecord.class)) {
            names.add(record.display_name + "|" + record.url);
        }
        return names;
    }

    /** The list dialog's add button asks for MusicAddActivity. */
    public static MusicAddActivity openAdd(MainActivity main) {
        // Uses the most recently shown dialog, so the music list dialog must be the last dialog
        // opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.uiv_add_delete).performClick();
        // peek leaves the intent queued, which lets the caller later take it with
        // getNextStartedActivityForResult and deliver a result for it.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MusicAddActivity.class.getName(), intent.getComponent().getClassName());
        MusicAddActivity add = Robolectric.buildActivity(MusicAddActivity.class, intent).setup().get();
        AppHost.idle();
        return add;
    }

    @Test
    public void updateStoresToggledSongsAndCancelKeepsThem() throws Exception {
        AppHost.reset();
        // Registered under the authority media before the music page starts, so the app's media
        // store audio query reaches MediaStoreAudio.
        Robolectric.setupContentProvider(MediaStoreAudio.class, "media");
        MainActivity main = PlaybackTest.startOnMusicPage();
        main.findViewById(R.id.uiv_music_list).performClick();
        AppHost.idle();

        MusicAddActivity add = openAdd(main);
        RecyclerView list = add.findViewById(R.id.rv_music);
        // Position 2 is stored as MID03.mp3 with an empty url, and position 12 as the media-store
        // song with its file path.
        assertEquals(13, list.getAdapter().getItemCount());
        tap(list, 2);
        tap(list, 12);
        add.findViewById(R.id.bt_update).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        List<String> chosen = List.of("MID03.mp3|", "song.mp3|/sdcard/Music/song.mp3");
        assertEquals(chosen, stored());
        // Takes the intent that openAdd only peeked and returns OK for it; after idling, the play
        // list holds two entries with the media song second.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppHost.idle();
        List<MusicInfo> playList = PlaybackTest.musicService(main).getPlayList();
        assertEquals(2, playList.size());
        assertEquals("song.mp3", playList.get(1).mDisplayName);

        add = openAdd(main);
        list = add.findViewById(R.id.rv_music);
        tap(list, 0);
        // Cancel after toggling row 0 must leave the stored records exactly as the update left
        // them.
        add.findViewById(R.id.bt_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertEquals(chosen, stored());
    }

    @Test
    public void addAskedBeforeStorageIsGrantedOpensOnce() throws Exception {
        AppHost.reset();
        MainActivity main = PlaybackTest.startOnMusicPage();
        // Storage is denied before the add button is pressed, so the press happens while the
        // permission is missing.
        shadowOf(AppHost.app()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.uiv_music_list).performClick();
        AppHost.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.uiv_add_delete).performClick();
        // the grant is reported twice, as when the start's request and the page's are both open
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int adds = 0;
        for (int i = 0; i < 2; i++) {
            // Each round sends the broadcast to this package only, with the permission name as an
            // extra. It then drains every activity started for result and counts those aimed at
            // MusicAddActivity. Across both rounds exactly one may appear.
            main.sendBroadcast(new Intent("com.valnera.permission.action.PERMISSION_OPEN").setPackage(main.getPackageName())
                    .putExtra("com.valnera.permission.extra.PERMISSION", android.Manifest.permission.READ_EXTERNAL_STORAGE));
            AppHost.idle();
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
                // The null check skips implicit intents, whose getComponent returns null.
                if (started.intent.getComponent() != null
                        && MusicAddActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                    adds++;
                }
            }
        }
        assertEquals(1, adds);
    }
}

/*
 * Drives the music page end to end under Robolectric. setUp saves two asset-backed records,
 * launches the main activity onto the music page, reads the MusicService out of its private field
 * and broadcasts that the chair's A2DP link connected. Tests then act through several inputs: list
 * dialog rows, the mode button, the notification's remote content view, the media session callback
 * reached by reflection, the recorded audio focus listener, or A2DP state broadcasts. They assert
 * on the service's playing flag, current track, mode and play list.
 */
package com.valnera.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.AppHost;
import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.R;
import com.valnera.app.bombay.activity.MusicAddActivity;
import com.valnera.app.bombay.activity.MusicAddTest;
import com.valnera.app.bombay.database.MusicRecord;
import com.valnera.bt.Convert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The saved list played through MusicService, its notification, the play modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MainActivity main;
    /**
     * Taken from MainActivity after launch. Every assertion in a test reads this one reference.
     */
    private MusicService service;

    /** The phone's start with a chair in phone mode, its audio link online; the music page shown. */
    public static MainActivity startOnMusicPage() {
        AppHost.readyPhone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = AppHost.launch().get();
        // The returned gatt is the channel on which the two notices that follow are delivered.
        BluetoothGatt gatt = AppHost.connectChair(0x5a, 0x44, 0x00, 0x4c, 0x01, 0x03);
        AppHost.notice(gatt, 0x08, 0x05, 0x00);
        AppHost.notice(gatt, 0x09, 0x02, 0x00, 0x00, 0x01);
        main.findViewById(R.id.uiv_music).performClick();
        // Idling runs the work the click posted to the main looper, so callers see the page
        // already opened.
        AppHost.idle();
        return main;
    }

    public static MusicService musicService(MainActivity main) throws Exception {
        // The field is read by reflection, so renaming mMusicService in MainActivity fails here at
        // run time with NoSuchFieldException, not at compile time.
        Field f = MainActivity.class.getDeclaredField("mMusicService");
        f.setAccessible(true);
        return (MusicService) f.get(main);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Every data source reports a 1000 ms duration and no preparation delay. Idling the main
        // looper past one second therefore completes the playing track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records are saved in this order, so list position 0 is MID01.mp3 and position 1 is
        // MID02.mp3. The name assertions in the tests depend on that.
        for (String name : new String[]{"MID01.mp3", "MID02.mp3"}) {
            MusicRecord record = new MusicRecord();
            record.display_name = name;
            record.path_type = MusicInfo.PATH_ASSETS;
            record.title = "";
            // save() returns false when the database rejects the row, so a bad record fails setUp
            // here rather than later as a short list.
            assertTrue(record.save());
        }
        main = startOnMusicPage();
        service = musicService(main);
        // the phone's audio link to the chair comes up
        BluetoothDevice audio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Convert.bleToA2dp(AppHost.CHAIR));
        // No EXTRA_PREVIOUS_STATE is sent here; audioState adds one for the transitions the tests
        // compare.
        main.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, audio).putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        AppHost.idle();
    }

    private List<Notification> notifications() {
        // The shadow keeps every posted notification. The tests expect a single entry that each
        // state change replaces rather than adds to.
        return shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void listRowPlaysThenNextWrapsAndNotificationPauses() {
        main.findViewById(R.id.uiv_music_list).performClick();
        AppHost.idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_music);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 is the last row, so the track that follows it in loop mode has to wrap to
        // position 0.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();
        assertTrue(service.getPlaying());
        assertEquals("MID02.mp3", service.getCurrentMusicInfo().mDisplayName);
        assertEquals(1, notifications().size());
        assertNotNull(notifications().get(0).contentView);

        // the track ends after its 1 s: loop mode wraps to the first
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("MID01.mp3", service.getCurrentMusicInfo().mDisplayName);
        assertTrue(service.getPlaying());
        // Kept to show that a tap posts a new Notification object instead of changing this one.
        Notification playing = notifications().get(0);

        // the notification's own button pauses, resumes, then pauses again
        tapNotificationButton();
        assertFalse(service.getPlaying());
        assertEquals(1, notifications().size());
        assertNotSame(playing, notifications().get(0));
        tapNotificationButton();
        assertTrue(service.getPlaying());
        tapNotificationButton();
        assertFalse(service.getPlaying());
    }

    /** The play/pause button of the content view that the notification carries. */
    private void tapNotificationButton() {
        // RemoteViews.apply inflates the layout the notification carries. The test relies on a
        // click on its button reaching the service, and idling lets the service act before the
        // caller asserts.
        View view = notifications().get(0).contentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
        view.findViewById(R.id.iv_music_play_pause).performClick();
        AppHost.idle();
    }

    @Test
    public void pauseAfterTheListShrinksUnderThePlayingTrack() {
        main.findViewById(R.id.uiv_music_list).performClick();
        AppHost.idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_music);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();
        assertTrue(service.getPlaying());

        // keep only the first song
        MusicAddActivity add = MusicAddTest.openAdd(main);
        // After the update the current index 1 lies past the end of a one-entry list. Pausing must
        // still work without reading that index.
        MusicAddTest.tap(add.findViewById(R.id.rv_music), 1);
        add.findViewById(R.id.bt_update).performClick();
        // The add screen's result is handed to MainActivity by hand as RESULT_OK, which is the
        // path that reloads the service's play list.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppHost.idle();
        assertEquals(1, service.getPlayList().size());

        tapNotificationButton();
        assertFalse(service.getPlaying());
    }

    @Test
    public void modeButtonCyclesLoopSingleRandom() {
        ImageView mode = main.findViewById(R.id.uiv_music_play_mode);
        // The mode starts at MODE_LOOP, so three clicks give single, random and then loop again.
        // The icon's drawable level is checked to equal each mode constant.
        for (int expected : new int[]{MusicUtil.MODE_SINGLE, MusicUtil.MODE_RANDOM, MusicUtil.MODE_LOOP}) {
            mode.performClick();
            AppHost.idle();
            assertEquals(expected, service.getPlayMode());
            assertEquals(expected, mode.getDrawable().getLevel());
        }
    }

    private void playRow(int position) {
        main.findViewById(R.id.uiv_music_list).performClick();
        AppHost.idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_music);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
        assertTrue(service.getPlaying());
    }

    /** The system hands the release of a media key to the service's media session. */
    private void mediaKey(int keyCode) {
        // Each hop reads a private field by name: the compat session, then the callback wrapper on
        // its framework session, then the framework callback inside that wrapper. A renamed field
        // fails at run time.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSessionCompat");
        Object handler = ReflectionHelpers.getField(session.getMediaSession(), "mCallback");
        MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
        // Only an ACTION_UP event is sent; the test expects a key release alone to toggle or skip.
        callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        AppHost.idle();
    }

    @Test
    public void headsetButtonTogglesAndPreviousOnAnEmptyListKeepsTheTrack() {
        playRow(0);
        // HEADSETHOOK pauses, and MEDIA_PLAY_PAUSE resumes the same track, MID01.mp3.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.getPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.getPlaying());
        assertEquals("MID01.mp3", service.getCurrentMusicInfo().mDisplayName);

        service.setPlayList(new ArrayList<>());
        // With no entries, PREVIOUS must leave getCurrentMusic at 0 and must not throw.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, service.getCurrentMusic());
    }

    @Test
    public void focusBackAfterACallResumesOnlyWhatTheCallPaused() {
        playRow(1);
        // The shadow records the last focus request. Calling its listener stands for the system
        // taking focus away and giving it back.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(main.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.getPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.getPlaying());

        // A pause by the user must not be undone: the second loss and gain pair leaves playback
        // paused.
        tapNotificationButton();
        assertFalse(service.getPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.getPlaying());
    }

    /** A phone's player refuses calls in the wrong state; the track plays on after a seek and a stop. */
    @Test
    public void seekAndStopThenResumeKeepTheTrackPlaying() {
        // ASSERT makes every MediaPlayer created after this throw on a call made in a state the
        // real player rejects. The seek, stop and resume sequence therefore has to keep the
        // player's state order.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        playRow(1);
        service.seekTo(500);
        AppHost.idle();
        assertTrue(service.getPlaying());
        // Stop and resume are called back to back with no idle in between.
        service.stopPlayer();
        service.resumePlayer();
        AppHost.idle();
        assertTrue(service.getPlaying());
        assertEquals("MID02.mp3", service.getCurrentMusicInfo().mDisplayName);
    }

    @Test
    public void failedAudioConnectionDoesNotPauseButADisconnectDoes() {
        playRow(1);
        BluetoothDevice audio = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Convert.bleToA2dp(AppHost.CHAIR));
        // CONNECTING to DISCONNECTED is a failed attempt and leaves playback running. CONNECTED to
        // DISCONNECTED is a lost link and pauses.
        audioState(audio, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(service.getPlaying());
        audioState(audio, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(service.getPlaying());
    }

    private void audioState(BluetoothDevice audio, int previous, int state) {
        // The previous state extra is what lets a receiver tell a failed attempt from a lost link.
        main.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, audio)
                .putExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothA2dp.EXTRA_STATE, state));
        AppHost.idle();
    }
}

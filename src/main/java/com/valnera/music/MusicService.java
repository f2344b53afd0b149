/*
 * Plays a list of tracks as a bound service: a client binds, gets the service through
 * MusicServiceBinder, gives it a playlist and an optional Messenger, then drives it with
 * playMusicInfo, pausePlayer, resumePlayer, seekTo and the next and previous methods. Each track
 * change throws away the MediaPlayer and builds a new one that loads asynchronously. onPrepared
 * then seeks to the saved position and starts only if needStart was set, so the index, position,
 * needStart and isPrepared fields carry intent across that gap. Playback changes update the media
 * session state, post a notification and send Messenger messages whose codes come from MusicUtil.
 * Headset, media-button and audio-focus events call the same pause, resume and skip methods. Track
 * index, position and mode are read from shared preferences in onCreate and written back on pause
 * and destroy.
 */
package com.valnera.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.valnera.app.bombay.BuildConfig;
import com.valnera.app.bombay.MainActivity;
import com.valnera.app.bombay.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener , AudioManager.OnAudioFocusChangeListener {

    /**
     * Replaced by initMediaPlayer on every track load in setCurrentMusicPosition; set to null just
     * before that rebuild and in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Listens for noisy-output, headset-plug and media-button broadcasts; registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver mNoisyReceiver;
    /**
     * Starts empty in onCreate and is replaced as a whole by setPlayList; mCurrentMusic indexes
     * into it.
     */
    private List<MusicInfo> mPlayList;
    /**
     * One binder for the service's lifetime, handed out by onBind.
     */
    private MusicServiceBinder mBinder = new MusicServiceBinder() ;
    /**
     * Client callback channel; null until setMessenger, and each send below is guarded by a null
     * check.
     */
    private Messenger mMessenger = null ;
    /**
     * Restored from preferences, so it can point past the end of a newly set list until
     * setCurrentMusicPosition clamps it.
     */
    private int mCurrentMusic = 0;//当前播放的音乐
    /**
     * Milliseconds. Used by onPrepared as the seek target and refreshed by pausePlayer, stopPlayer
     * and getCurrentPosition.
     */
    private int mCurrentPosition = 0 ; //当前的位置
    /**
     * Holds one of MusicUtil's MODE_LOOP, MODE_SINGLE or MODE_RANDOM and decides how playNext and
     * playLast pick the next index.
     */
    private int mPlayMode = 0;
    /**
     * A fixed id, so each notify call replaces the single play or pause notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 0x5A44;

    /**
     * True from onPrepared until the next reload or stopPlayer; resumePlayer and seekTo touch the
     * player only while it is set.
     */
    private boolean isPrepared = false;
    /**
     * Set by playMusicInfo, cleared by pausePlayer and stopPlayer, and read by onPrepared; seekTo
     * also reuses it as a temporary flag.
     */
    private boolean needStart = false; //准备完毕是否自动播放
    /**
     * Set when a transient focus loss pauses playback, so that focus gain resumes only that pause.
     */
    private boolean resumeOnFocusGain = false;

    /**
     * Opened in onCreate on the "LocalMusic" file and holds the three keys below.
     */
    private SharedPreferences mSharedPreferences;

    private AudioManager mAudioManager ;
    /**
     * Created only on Lollipop and later, so it stays null on older releases, where
     * setMediaPlaybackState returns early.
     */
    private MediaSessionCompat mMediaSessionCompat ;

    /**
     * Preference keys under which mCurrentMusic, mCurrentPosition and mPlayMode are saved and
     * restored.
     */
    public final static String CURRENT_MUSIC = "CURRENT_MUSIC";
    public final static String CURRENT_POSITION = "CURRENT_POSITION";
    public final static String PLAY_MODE = "PLAY_MODE";

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, which gives clients in the same process a direct
        // reference to this service.
        return mBinder;
    }

    public class MusicServiceBinder extends Binder {
        public MusicService getService(){
            return MusicService.this;
        }
    }

    /**
     * Passing null stops all messages, since every send checks for null first.
     */
    public void setMessenger(Messenger messenger){
        mMessenger = messenger ;
    }

    public Messenger getMessenger(){
        return mMessenger ;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // GAIN resumes playback only if a transient loss paused it, then restores full volume.
        switch (focusChange){
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    resumePlayer() ;
                }
                if (mMediaPlayer.isPlaying()){
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break ;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if(mMediaPlayer != null) {
                    mMediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Read before pausePlayer runs, because after the pause getPlaying would always
                // report false.
                resumeOnFocusGain = getPlaying();
                pausePlayer();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses without setting resumeOnFocusGain and gives up focus, so
                // only an explicit resume, which requests focus again, restarts playback.
                pausePlayer();
                mAudioManager.abandonAudioFocus(this);
                break;
        }
    }

    //播放结束
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Goes through playNext so the play mode applies; in MODE_SINGLE the same track is
        // reloaded from position 0.
        playNext();
    }

    /*
    // 音频加载完成
             */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first, so resumePlayer and seekTo accept calls even if a later step in this method
        // throws.
        isPrepared = true ;
        try {
            //通知当前播放的音乐
            if(mMessenger != null) {
                // Carries no data; the what code alone tells the client that a new track has
                // loaded.
                Message message = Message.obtain();
                message.what = MusicUtil.MESSAGE_CURRENT_MUSIC_CHANGED;
                mMessenger.send(message);
            }
            //设置进度
            if(mCurrentPosition != mMediaPlayer.getCurrentPosition()
                    && mCurrentPosition < mMediaPlayer.getDuration()) {
                // Reached only when the saved position differs from the player's and is inside the
                // track; for example, a saved 95000 ms on a 90000 ms track is not sought and
                // playback starts at 0.
                mMediaPlayer.seekTo(mCurrentPosition);
            }
            //判断开启后是否需要自动播放
            if(needStart == true){
                // Starts only after focus is granted. If it is denied, the track stays loaded and
                // paused with isPrepared true, so a later resumePlayer can start it.
                if(mAudioManager.requestAudioFocus(this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                    mMediaPlayer.start();
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    showPlayNotification();
                    //回调暂停开始播放
                    if(mMessenger != null) {
                        Message message = Message.obtain();
                        message.what = MusicUtil.MESSAGE_PLAY_STATE_CHANGED;
                        Bundle bundle = new Bundle();
                        // Read after start, so the client normally receives true here.
                        bundle.putBoolean(MusicUtil.EXTRA_PLAY_STATE, mMediaPlayer.isPlaying());
                        message.setData(bundle);
                        mMessenger.send(message);
                    }
                }
            }
        } catch (Exception e) {
            // A failed send is only printed; preparation still counts as done.
            e.printStackTrace();
        }
    }

    /**
     * Listeners send completion and prepared events back to this service, and the partial wake
     * lock keeps the CPU running while audio plays with the screen off.
     */
    private void initMediaPlayer(){
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
    }

    /**
     * Publishes the state with actions that match it: a playing state offers pause, any other
     * state offers play, and the position is reported as unknown at speed 0.
     */
    private void setMediaPlaybackState(int state) {
        // Below Lollipop no session exists, so there is nothing to update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        if( state == PlaybackStateCompat.STATE_PLAYING ) {
            playbackstateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_PAUSE);
        } else {
            playbackstateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY);
        }
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());
    }

    /**
     * Posts the notification in its playing form, with a pause icon and a button broadcast
     * carrying PLAY_STATE true; mCurrentMusic must be a valid index, because the title is read
     * with get.
     */
    private void showPlayNotification(){
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_remote);
        notificationView.setTextViewText(R.id.tv_music_name,
                mPlayList.get(mCurrentMusic).mTitle);
        notificationView.setImageViewResource(R.id.iv_music_play_pause, R.drawable.music_pause);
        Intent intent = new Intent(NotificationHelper.ACTION_PLAY_PAUSE);
        intent.putExtra(NotificationHelper.EXTRA_PLAY_STATE, true);
        // Limits the button broadcast to receivers in this app's own package.
        intent.setPackage(BuildConfig.APPLICATION_ID);
        // Request code 1 and the same action are used in both notification methods, so they share
        // one PendingIntent slot; FLAG_UPDATE_CURRENT puts this call's PLAY_STATE into it.
        PendingIntent intentPlayPause = PendingIntent.getBroadcast(this, 1, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.iv_music_play_pause, intentPlayPause);

        // Both notification methods use the same channel id. Creating a channel that already
        // exists does not add a second one, so creating it on every post leaves a single channel.
        final String CHANNEL_ID = "channelId";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(contentIntent);
        // Tapping the notification body opens MainActivity and dismisses the notification.
        builder.setAutoCancel(true);
        builder.setCustomBigContentView(notificationView);
        builder.setCustomContentView(notificationView);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = BuildConfig.APPLICATION_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Mirrors showPlayNotification with the play icon and PLAY_STATE false; sharing request code 1
     * under FLAG_UPDATE_CURRENT means the button now carries false.
     */
    private void showPausedNotification(){
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notification_remote);
        notificationView.setTextViewText(R.id.tv_music_name,
                mPlayList.get(mCurrentMusic).mTitle);
        notificationView.setImageViewResource(R.id.iv_music_play_pause, R.drawable.music_play);
        Intent intent = new Intent(NotificationHelper.ACTION_PLAY_PAUSE);
        intent.putExtra(NotificationHelper.EXTRA_PLAY_STATE, false);
        intent.setPackage(BuildConfig.APPLICATION_ID);
        PendingIntent intentPlayPause = PendingIntent.getBroadcast(this, 1, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.iv_music_play_pause, intentPlayPause);

        final String CHANNEL_ID = "channelId";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setCustomBigContentView(notificationView);
        builder.setCustomContentView(notificationView);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = BuildConfig.APPLICATION_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Writes mode, track index and position. commit writes synchronously, so the values are stored
     * before the caller continues.
     */
    private void saveCurrentMusicPosition(){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PLAY_MODE, mPlayMode);
        editor.putInt(CURRENT_MUSIC, mCurrentMusic);
        if(mMediaPlayer != null) {
            // Takes the live player position rather than mCurrentPosition, so a playing track is
            // saved where it currently is.
            editor.putInt(CURRENT_POSITION, mMediaPlayer.getCurrentPosition());
        }else {
            editor.putInt(CURRENT_POSITION, 0);
        }
        editor.commit();
    }

    private void initNoisyReceiver() { //初始化广播接收器
        mNoisyReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                // ACTION_HEADSET_PLUG fires on both plug and unplug. pausePlayer does nothing
                // unless the player is playing, so a plug event while paused changes nothing.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)
                    ||Intent.ACTION_HEADSET_PLUG.equals(action)){
                  pausePlayer();
                } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)){
                    // Media buttons reaching this receiver are acted on for every key event,
                    // without the key-up filter the session callback applies.
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null){
                        int keyCode = event.getKeyCode();
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:{
                                if (mMediaPlayer != null && mMediaPlayer.isPlaying()){
                                    pausePlayer();
                                } else {
                                    // Reloads the current track at mCurrentPosition and autostarts
                                    // it, instead of resuming the loaded player as the session
                                    // callback does.
                                    playMusicInfo(mCurrentMusic, mCurrentPosition);
                                }
                                break;
                            }
                            case KeyEvent.KEYCODE_MEDIA_STOP:{
                                // The stop key only pauses, so the track stays loaded and can be
                                // resumed.
                                pausePlayer();
                                break;
                            }
                            case KeyEvent.KEYCODE_MEDIA_NEXT:{
                                playNext();
                                break;
                            }
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:{
                                playLast();
                                break;
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        registerReceiver(mNoisyReceiver, filter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //注册广播接收器
        initNoisyReceiver();
        // The audio manager is needed before any playback, because every focus request and abandon
        // goes through it.
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        ComponentName mediaButtonReceiver = new ComponentName(this.getPackageName(),
                MediaButtonReceiver.class.getName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // Older releases route media buttons to the registered receiver component instead of a
            // media session.
            mAudioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        } else{
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Only this app's own receiver may get it, as a mutable pending intent must be explicit.
            intent.setPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            // The session gets the MediaButtonReceiver component and the pending intent so media
            // buttons reach it; "mbr" is only its debug tag.
            mMediaSessionCompat = new MediaSessionCompat(this, "mbr",
                    mediaButtonReceiver, pendingIntent);

            mMediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())){
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only key-up events act, so each button press triggers one action; key-down
                    // and events without a key go to the base class.
                    if (event == null || event.getAction() != KeyEvent.ACTION_UP){
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP){
                        int keyCode = event.getKeyCode();

                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:{
                                // Toggles on the live player state; resumePlayer reloads the track
                                // if it is not prepared.
                                if (getPlaying()) {
                                    pausePlayer();
                                } else {
                                    resumePlayer();
                                }
                                break;
                            }
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:{
                                pausePlayer();
                                break;
                            }
                            case KeyEvent.KEYCODE_MEDIA_PLAY:{
                                resumePlayer();
                                break;
                            }
                            case KeyEvent.KEYCODE_MEDIA_NEXT:{
                                playNext();
                                break;
                            }
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:{
                                playLast();
                                break;
                            }
                        }
                    }
                    // Returning true marks the button event as consumed, even for key codes the
                    // switch ignores (stop, for example).
                    return true;
                }

                // These overrides add nothing beyond the base class; playback from the session is
                // driven only through onMediaButtonEvent above.
                @Override
                public void onPlay() {
                    super.onPlay();
                }

                @Override
                public void onPause() {
                    super.onPause();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                }
                @Override
                public void onPlayFromUri(Uri uri, Bundle bundle) {
                    super.onPlayFromUri(uri, bundle);
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle bundle) {
                    super.onPlayFromMediaId(mediaId, bundle);
                }
            });
            // Declares that this session handles media buttons and transport controls.
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                    | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            // The session must be active for the system to route media button events to it.
            if (!mMediaSessionCompat.isActive()){
                mMediaSessionCompat.setActive(true);
            }
        }
        // Stays empty until a client calls setPlayList, so playback calls before that find no
        // track.
        mPlayList = new ArrayList<>();
        //加载配置读取上次播放的状态
        mSharedPreferences = getSharedPreferences("LocalMusic",
                Context.MODE_PRIVATE);
        // On first run the defaults are loop mode, track 0 and position 0.
        mPlayMode = mSharedPreferences.getInt(PLAY_MODE, MusicUtil.MODE_LOOP);
        mCurrentMusic = mSharedPreferences.getInt(CURRENT_MUSIC, 0);
        // The restored position is applied only after the next load, when onPrepared seeks to it.
        mCurrentPosition = mSharedPreferences.getInt(CURRENT_POSITION, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Passes forwarded media-button intents to the session, which hands them on to
            // onMediaButtonEvent above.
            MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent) ;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // All teardown steps share one try block; an exception in any step skips the steps after
        // it and is only printed.
        try {
            unregisterReceiver(mNoisyReceiver);
            mAudioManager.abandonAudioFocus(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ComponentName mediaButtonReceiver = new ComponentName(this.getPackageName(),
                        MediaButtonReceiver.class.getName());
                mAudioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            } else {
                mMediaSessionCompat.release() ;
            }
            //保存当前的播放状态
            saveCurrentMusicPosition();
            // Runs after the save above, which needs the player still alive to record its live
            // position.
            if(mMediaPlayer != null){
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Swaps the list reference only; mCurrentMusic and the loaded player are left as they are
     * until the next setCurrentMusicPosition.
     */
    public void setPlayList(List<MusicInfo> playList){
        mPlayList = playList;
    }

    /**
     * Returns the same list object the service uses, not a copy.
     */
    public List<MusicInfo> getPlayList(){
        return mPlayList ;
    }

    /*
    设置播放的位置
     */
    public boolean setCurrentMusicPosition(int currentMusic, int position){
        // A valid index keeps the given position. Any other index, negative included, falls back
        // to the last track at 0; for example, index 5 on a 3-track list becomes index 2. An empty
        // list returns false and leaves the player untouched.
        if(currentMusic >= 0 && mPlayList.size() > currentMusic){
            mCurrentMusic = currentMusic ;
            mCurrentPosition = position ;
        }else if(mPlayList.size() > 0){
            mCurrentMusic = mPlayList.size() - 1;
            mCurrentPosition = 0;
        }else {
            return false;
        }

        // The old player is stopped and released before a new one is built, so only one player
        // instance exists at a time.
        if(mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null ;
        }

        // Focus is given up here and requested again only when playback starts, in onPrepared or
        // resumePlayer.
        mAudioManager.abandonAudioFocus(this);
        // Cleared before the load, so no seek or resume runs on the new player until onPrepared
        // fires, also when the load fails.
        isPrepared = false ;
        try {
            initMediaPlayer();

            final MusicInfo info = mPlayList.get(mCurrentMusic);
            // Asset tracks are opened by mDisplayName from the app's assets; every other path type
            // loads mUrl.
            if(info.mPathType == MusicInfo.PATH_ASSETS) {
                AssetFileDescriptor afd = getAssets().openFd(info.mDisplayName);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                // setDataSource has already taken what it needs from the descriptor, so it is
                // closed right after the call.
                afd.close();
            } else {
                mMediaPlayer.setDataSource(info.mUrl);
            }
            // Returns before loading finishes; the rest of the start-up happens in onPrepared.
            mMediaPlayer.prepareAsync();  //异步准备
            // True means loading began, not that the track loaded.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a failure the new player exists but isPrepared stays false, so the next
        // resumePlayer tries to load again.
        return false;
    }

    /*
        获取当前音乐
         */
    public MusicInfo getCurrentMusicInfo(){
        // Returns null when the index is past the end; for example, a restored index 4 with a
        // 3-track list.
        if (mPlayList.size() > mCurrentMusic) {
            return mPlayList.get(mCurrentMusic);
        }
        return null;
    }

    /*
        获取当前信息
         */
    public int getCurrentMusic(){
        return mCurrentMusic;
    }

    /*
        获取音频总时长
         */
    public int getDuration(){
        // Returns 0 when no player exists.
        if(mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition(){
        if(mMediaPlayer != null) {
            // Also refreshes mCurrentPosition, so a client that polls this keeps the saved seek
            // target in step with playback.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Synchronized on the service, the same lock used by pausePlayer and resumePlayer.
     */
    public synchronized boolean getPlaying(){
        if(mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public void playMusicInfo(int id, int pos){
        // Must be set before the reload, because setCurrentMusicPosition returns before preparing
        // ends and onPrepared reads this flag.
        needStart = true ;
        //重新装载
        setCurrentMusicPosition(id, pos);
    }

    /*
        暂停播放
         */
    synchronized public void pausePlayer() {

        // Does nothing unless the player is playing, so a second pause sends no message and posts
        // no notification.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            // Records the pause point so a later reload resumes from here.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            saveCurrentMusicPosition();
            //不需要自动播放
            needStart = false ;
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            if (getCurrentMusicInfo() != null) {
                showPausedNotification();
            }
            //回调暂停开始播放
            try {
                if (mMessenger != null) {
                    Message message = Message.obtain();
                    message.what = MusicUtil.MESSAGE_PLAY_STATE_CHANGED;
                    Bundle bundle = new Bundle();
                    // Read after pause, so the client receives false.
                    bundle.putBoolean(MusicUtil.EXTRA_PLAY_STATE, mMediaPlayer.isPlaying());
                    message.setData(bundle);
                    mMessenger.send(message);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
       开始播放
        */
    synchronized public void resumePlayer(){
        // A prepared player is started in place; otherwise the track has to be loaded first.
        if(isPrepared) {
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                int result = mAudioManager.requestAudioFocus(this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
                // If focus is denied, nothing changes and the player stays paused.
                if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {//申请成功后执行
                    mMediaPlayer.start();
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    if (getCurrentMusicInfo() != null) {
                        showPlayNotification();
                    }
                    //回调暂停开始播放
                    try {
                        if (mMessenger != null) {
                            Message message = Message.obtain();
                            message.what = MusicUtil.MESSAGE_PLAY_STATE_CHANGED;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(MusicUtil.EXTRA_PLAY_STATE, mMediaPlayer.isPlaying());
                            message.setData(bundle);
                            mMessenger.send(message);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if( mPlayList.size() > 0 ){
            playMusicInfo(mCurrentMusic, mCurrentPosition);
        }
    }

    /*
        终止播放
         */
    public void stopPlayer(){
        // Stop keeps the player object. A stopped player cannot start again, so isPrepared is
        // cleared and a later resumePlayer reloads the track at the saved position.
        mAudioManager.abandonAudioFocus(this);
        if (mMediaPlayer != null){
            // Captured before stop so the reload started by resumePlayer lands at the same point.
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.stop();
            isPrepared = false ;
            needStart = false ;
        }
    }

    /**
     * Picks a uniform index in the range from 0 to size minus 1 and can pick the current track
     * again; an empty list gives 0.
     */
    private int getRandomCurrent(){
        if ( mPlayList.size() == 0) {
            return 0;
        }
        Random random = new Random();
        return  random.nextInt(mPlayList.size());
    }

    public void playNext(){
        switch (mPlayMode)
        {
            case MusicUtil.MODE_LOOP:
                // Loop mode wraps at the end; with 3 tracks, next from index 2 is index 0.
                if(mCurrentMusic + 1 == mPlayList.size()){
                    playMusicInfo(0,0);
                } else {
                    playMusicInfo(mCurrentMusic + 1,0);
                }
                break;
            // Single mode restarts the same track from 0; any mode value outside the three cases
            // does nothing.
            case MusicUtil.MODE_SINGLE:
                playMusicInfo(mCurrentMusic, 0);
                break;
            case MusicUtil.MODE_RANDOM:
                playMusicInfo(getRandomCurrent(),0);
                break;
        }
    }

    public void playLast(){
        switch (mPlayMode)
        {
            case MusicUtil.MODE_LOOP:
                // Loop mode wraps at the start; with 3 tracks, previous from index 0 is index 2.
                if (mCurrentMusic - 1 < 0){
                    playMusicInfo(mPlayList.size() - 1, 0);
                }else {
                    playMusicInfo(mCurrentMusic - 1,0);
                }
                break;
            case MusicUtil.MODE_SINGLE:
                playMusicInfo(mCurrentMusic, 0);
                break;
            case MusicUtil.MODE_RANDOM:
                playMusicInfo(getRandomCurrent(),0);
                break;
        }
    }

    /*
        修改当前模式
         */
    public void changePlayMode(){
        // 修改当前模式
        if (mPlayMode < MusicUtil.MODE_RANDOM){
            // Cycles 0 to 1 to 2 and back to 0. The new mode reaches preferences only at the next
            // save.
            ++mPlayMode;
        } else {
            mPlayMode = MusicUtil.MODE_LOOP ;
        }

        //回调到主线程修改模式
        try {
            if (mMessenger != null) {
                Message message = Message.obtain();
                message.what = MusicUtil.MESSAGE_PLAY_MODE_CHANGED;
                // The new mode travels in arg1 rather than in a Bundle.
                message.arg1 = mPlayMode;
                mMessenger.send(message);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     *获取当前播放模式
     */
    public int getPlayMode(){
        return mPlayMode;
    }
    /*
        设置当前模式
         */
    public void setPlayMode(int mode){
        //回调到主线程修改模式
        if(mode <= MusicUtil.MODE_RANDOM) {
            // Values above MODE_RANDOM are ignored and no message is sent.
            mPlayMode = mode ;
            try {
                if (mMessenger != null) {
                    Message message = Message.obtain();
                    message.what = MusicUtil.MESSAGE_PLAY_MODE_CHANGED;
                    message.arg1 = mPlayMode;
                    mMessenger.send(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
        设置当前播放位置
         */
    public void seekTo(int time){
        // Ignored until the track is prepared, and for times at or past the end; for example, with
        // a duration of 180000 ms, seekTo(180000) does nothing.
        if(isPrepared && time < mMediaPlayer.getDuration()) {
            // The player is paused for the seek. needStart records whether it was playing, and a
            // playing player is started again after the seek.
            if (mMediaPlayer.isPlaying()) {
                needStart = true ;
                mMediaPlayer.pause();
            } else {
                needStart = false;
            }
            // mCurrentPosition is not updated here; it catches up on the next pause, stop or
            // getCurrentPosition call.
            mMediaPlayer.seekTo(time);
            if (needStart) {
                mMediaPlayer.start();
            }
        }
    }
}

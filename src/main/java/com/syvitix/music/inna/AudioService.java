/*
 * A started and bound service that holds one MediaPlayer at a time. Intents, callbacks from
 * players created in play, and playlists posted through handler all run on the main thread, where
 * the service's fields change. Each play releases the old player and prepares a new one
 * asynchronously. onPrepared starts it unless a pause came first, and completion asks the Playlist
 * for the next index. State changes are copied into playlist.state and broadcast with the player
 * type. The service stops itself once nothing plays, no client is bound and no playlist is
 * awaited.
 */
package com.syvitix.music.inna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer: assets from the playlist's asset folder, files
 * by path, HTTP files and streams by URL. It is driven by the actions below and reports its state,
 * the track title, seeks and errors as local broadcasts. When a track ends the playlist picks the
 * next one (repeat and shuffle are the playlist's). A PLAY request for a playlist the service does
 * not hold makes it load that playlist through the playlist manager and play the track once the
 * manager hands the playlist over (playlistLoaded / playlistExpanded).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Action names clients put on intents for onStartCommand; the get*Action methods at the end
     * return them as well.
     */
    public static final String ACTION_PLAY = "com.syvitix.music.inna.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.syvitix.music.inna.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.syvitix.music.inna.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.syvitix.music.inna.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.syvitix.music.inna.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.syvitix.music.inna.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.syvitix.music.inna.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.syvitix.music.inna.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.syvitix.music.inna.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.syvitix.music.inna.extra.PLAYLIST_LOAD_INTENT";

    /**
     * All broadcasts are local and carry CATEGORY_DEFAULT, so a receiver's filter must list that
     * category to match them.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.syvitix.music.inna.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.syvitix.music.inna.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.syvitix.music.inna.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.syvitix.music.inna.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.syvitix.music.inna.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.syvitix.music.inna.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.syvitix.music.inna.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.syvitix.music.inna.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.syvitix.music.inna.extra.ERROR_MESSAGE";

    /**
     * Preparing: a track's data source is being prepared. Playing and Paused: a prepared track is
     * playing or paused. Stopped: no track is loaded.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The running service, set in onCreate and cleared in onDestroy, so the playlist manager's
     * static calls reach it.
     */
    private static volatile AudioService instance;

    /**
     * Track played when a PLAY request names none, and the track played when the playlist this
     * service waits for arrives.
     */
    public int startIndex;
    /**
     * Whether the playlist this service waits for is played when it arrives. Clients clear it
     * when they hand over their own playlist or control playback, which cancels the wait.
     */
    private boolean autoPlay;
    /**
     * ownerClassName of the playlist requested from the playlist manager, or null.
     */
    private String waitingPlaylistId;
    /**
     * TITLE of the PLAY request that waits for its playlist.
     */
    private String waitingTitle;

    /**
     * The playlist being played; null until a client or the playlist manager hands one over.
     */
    private Playlist playlist;
    /**
     * Fallback repeat mode for when the playlist carries none; getRepeatModeValue reads the
     * playlist's mode first.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * The track loaded in the player and its title; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * True when setDataSource chose the cached copy of an HTTP track. Only non-asset tracks set
     * it, and isStreaming reads it.
     */
    private boolean playingCachedCopy;
    private String currentTitle;
    /**
     * True from onPrepared until releasePlayer. Starting, seeking immediately, and reading the
     * position or duration all need a prepared player.
     */
    private boolean prepared;
    /**
     * False when a pause arrived while preparing: the prepared track then waits paused.
     */
    private boolean startWhenPrepared;
    /**
     * A seek asked for before the track was prepared, or -1.
     */
    private int pendingSeek = -1;
    /**
     * Taken from PLAYER_TYPE of the latest intent and echoed in every state broadcast.
     */
    private int playerType;
    private boolean active;
    /**
     * True between onBind and onUnbind; while it is set, the service does not stop itself after a
     * stop or a failure.
     */
    private boolean bound;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the main looper, so playlists delivered from the manager's worker thread are
        // applied on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        active = true;
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        active = false;
        // Drops playlist deliveries still queued, so none of them reaches a destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (playlist != null) {
            // The playlist object may outlive the service, so it is left marked Stopped.
            playlist.state = PlayerState.Stopped;
        }
        state = PlayerState.Stopped;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Nothing to keep the service for once the last client left and nothing plays.
        if (state == PlayerState.Stopped && waitingPlaylistId == null) {
            stopSelf();
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // A missing PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    // play does nothing for an index of -1 or one out of range, whatever the
                    // playlist returns.
                    play(playlist.previous(), null);
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    play(playlist.next(Playlist.Trigger.MANUAL), null);
                }
            }
        }
        // Requests that leave nothing loaded, such as a stop or a play with no playlist, end an
        // unbound service here unless it waits for a playlist.
        if (state == PlayerState.Stopped && waitingPlaylistId == null && !bound) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY: resumes a paused track, or plays the TRACK_INDEX track of the held playlist. For a
     * playlist that is not held (PLAYLIST_ID names another owner), the PLAYLIST_LOAD_INTENT is
     * sent and the track is played when the playlist arrives.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A PLAYLIST_ID that differs from the held playlist's owner means the request is for a
        // playlist the service does not have yet.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.ownerClassName))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent, the request is dropped.
            if (loadIntent != null) {
                waitingPlaylistId = playlistId;
                waitingTitle = title;
                // A missing or negative TRACK_INDEX waits for track 0.
                startIndex = Math.max(index, 0);
                autoPlay = true;
                try {
                    // The playlist comes back later through playlistLoaded or playlistExpanded,
                    // reaching onPlaylistArrived on the main thread.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingPlaylistId = null;
                    autoPlay = false;
                    broadcastError(getString(R.string.playback_error, title != null ? title : "",
                            getString(R.string.playback_error_playlist)));
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Fallback order for a missing or bad index: the playlist's current track, then
            // startIndex, then 0. For example, TRACK_INDEX -1 with current index 3 in a five-track
            // playlist chooses track 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : (playlist.isValidIndex(startIndex) ? startIndex : 0);
        }
        AudioItem item = playlist.getItem(index);
        // Tracks are compared by their fields, not by index, so an identical item at the chosen
        // index counts as the loaded track.
        if (currentItem != null && state != PlayerState.Stopped && AudioItem.isSameItem(item, currentItem)) {
            // The requested track is the loaded one: resume it if paused, keep it otherwise.
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        play(index, title);
    }

    /**
     * Loads the playlist's track at index into a new player and prepares it; onPrepared starts
     * it. An invalid index (for example -1 from next at the end without repeat) plays nothing.
     * fallbackTitle (a request's TITLE) is shown for a track without a title of its own.
     */
    private void play(int index, String fallbackTitle) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The previous player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        // The title falls back from the item's title to the request's TITLE and then to the URL.
        currentTitle = item.title != null && item.title.length() > 0 ? item.title
                : (fallbackTitle != null && fallbackTitle.length() > 0 ? fallbackTitle : item.url);
        // Reset for each track, so a pause or a seek meant for the previous track does not carry
        // over.
        startWhenPrepared = true;
        pendingSeek = -1;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing is broadcast before TRACK_CHANGED and the now-playing text, so receivers see
        // the new state first.
        setState(PlayerState.Preparing);
        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, currentTitle);
        broadcastManager.sendBroadcast(textChanged);
        try {
            setDataSource(player, item);
            // prepareAsync returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            String cause = e.getMessage();
            // A failure to open the track, such as a missing asset, stops playback instead of
            // moving on to the next track.
            fail(cause != null && cause.length() > 0 ? cause : getString(R.string.playback_error_open));
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.source == AudioItem.Type.ASSET) {
            String folder = playlist != null ? playlist.folderName : null;
            // Asset urls are relative to the playlist's folder: folder "songs" and url "a.mp3"
            // open "songs/a.mp3".
            String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                // MediaPlayer no longer needs the descriptor once setDataSource has returned, so
                // it is closed here.
                descriptor.close();
            }
        } else {
            // FILE is a path; HTTP and STREAM are URLs, which MediaPlayer opens itself. An HTTP
            // file plays from its copy in the shared audio cache when that copy exists.
            AudioCacheMap cache = AudioCacheService.getRegisteredMap("audio_cache.dat");
            String cachePath = cache != null && cache.isCached(item.url) ? cache.getCachePath(item.url) : "";
            // The copy is used only for an HTTP item with a cached entry whose file still exists;
            // a stream, or a copy whose file was deleted, plays from the URL.
            playingCachedCopy = item.isCacheable() && cachePath.length() > 0 && new File(cachePath).exists();
            mediaPlayer.setDataSource(playingCachedCopy ? cachePath : item.url);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // MediaPlayer.pause cannot be called during preparation, so onPrepared just leaves the
            // track unstarted.
            startWhenPrepared = false;
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state != PlayerState.Paused) {
            return;
        }
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Resuming before preparation has finished only sets the start flag again; the state
            // returns to Preparing until onPrepared runs.
            startWhenPrepared = true;
            setState(PlayerState.Preparing);
        }
    }

    /**
     * Releases the player; the playlist keeps its current index.
     */
    private void stop() {
        // An explicit stop also cancels any wait for a playlist.
        autoPlay = false;
        waitingPlaylistId = null;
        stopPlayback();
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        currentTitle = null;
        setState(PlayerState.Stopped);
        // A bound client keeps the service alive; onUnbind stops it later.
        if (!bound) {
            stopSelf();
        }
    }

    /**
     * Stops and reports the reason; the screen shows it as the title. Stopped goes out first, so
     * its title reset does not hide the message.
     */
    private void fail(String cause) {
        // The title is read here because stopPlayback clears it.
        String title = currentTitle != null ? currentTitle : "";
        stopPlayback();
        broadcastError(getString(R.string.playback_error, title, cause));
    }

    private void releasePlayer() {
        if (player != null) {
            // Listeners are cleared before release, so the old player no longer calls back into
            // the service.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnSeekCompleteListener(null);
            player.release();
            player = null;
        }
        prepared = false;
        // Any seek waiting for preparation belonged to the released track.
        pendingSeek = -1;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is kept in the playlist as well; setPlaylist copies it into a compatible
            // replacement.
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that has since been replaced are ignored; the other callbacks
        // check this the same way.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (pendingSeek >= 0) {
            // The pending seek is applied before the start, so playback begins at the requested
            // position.
            player.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        // Without a start the player is prepared but the state stays Paused, as pause set it.
        if (startWhenPrepared) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The playlist chooses the next track: the same one with repeat ONE_TRACK, the first again
     * after the last with ALL_TRACKS, none after the last with OFF, which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // A negative index, or having no playlist, ends playback.
        int next = playlist != null ? playlist.next(Playlist.Trigger.AUTOMATIC) : -1;
        if (next >= 0) {
            play(next, null);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != player) {
            // Returning true for an old player means MediaPlayer sends no completion for it
            // either.
            return true;
        }
        String cause;
        // The extra codes are checked before what, so a specific cause wins over SERVER_DIED; any
        // other pair shows both numbers.
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            cause = getString(R.string.playback_error_io);
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            cause = getString(R.string.playback_error_malformed);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            cause = getString(R.string.playback_error_unsupported);
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            cause = getString(R.string.playback_error_timed_out);
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            cause = getString(R.string.playback_error_server_died);
        } else {
            cause = getString(R.string.playback_error_unknown, what, extra);
        }
        fail(cause);
        // Handled: no completion callback follows.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player || !prepared) {
            return;
        }
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // Reports where the player actually is after the seek, which can differ from the position
        // asked for.
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it loaded.
     */
    public static void playlistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by the playlist manager, on its worker thread, with the playlist it expanded.
     */
    public static void playlistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist newPlaylist) {
        // Posted to the main thread, where all other state changes happen; onDestroy removes posts
        // that have not run yet.
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(newPlaylist);
                }
            });
        }
    }

    /**
     * Takes the playlist the service waits for and plays the requested track; any other playlist
     * is ignored, as is one without that track.
     */
    private void onPlaylistArrived(Playlist newPlaylist) {
        // The playlist must be the requested one (same ownerClassName), the wait must still be on,
        // and startIndex must exist in it. Otherwise the playlist is ignored and the wait goes on.
        if (waitingPlaylistId == null || !autoPlay || !waitingPlaylistId.equals(newPlaylist.ownerClassName)
                || !newPlaylist.isValidIndex(startIndex)) {
            return;
        }
        waitingPlaylistId = null;
        autoPlay = false;
        setPlaylist(newPlaylist);
        int index = startIndex;
        // startIndex returns to 0 after use.
        startIndex = 0;
        play(index, waitingTitle);
        waitingTitle = null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist to play from. A compatible playlist takes over the player's
     * state; the loaded track plays on until the next request either way.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Only a playlist that Playlist.isCompatibleWith accepts inherits the current player
        // state; any other keeps its own until the next setState.
        if (newPlaylist != null && playlist != null && newPlaylist.isCompatibleWith(playlist)) {
            newPlaylist.state = state;
        }
        playlist = newPlaylist;
        if (playlist != null && playlist.repeatMode != null) {
            // A playlist without a repeat mode leaves the service's last mode in place.
            repeatMode = playlist.repeatMode;
        }
    }

    /**
     * False clears a pending wait for a playlist requested from the playlist manager.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            waitingPlaylistId = null;
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True while the service is running (between onCreate and onDestroy).
     */
    public boolean isActive() {
        return active;
    }

    /**
     * The loaded track is played from the network (an HTTP file without a cached copy, or a stream).
     */
    public boolean isStreaming() {
        // An HTTP track without a cached copy, or a STREAM, counts as streaming; FILE and ASSET
        // tracks never do.
        return currentItem != null && currentItem.source != null && !playingCachedCopy
                && (currentItem.source == AudioItem.Type.HTTP || currentItem.source.isStream());
    }

    /**
     * A track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Seeks the loaded track; before it is prepared the seek is applied once it is. A
     * POSITION_CHANGED broadcast follows when the seek completes.
     */
    public void seekTo(int position) {
        // A seek while stopped is dropped.
        if (player == null || state == PlayerState.Stopped) {
            return;
        }
        if (prepared) {
            player.seekTo(position);
        } else {
            // Only the latest early seek is kept; onPrepared applies it.
            pendingSeek = position;
        }
    }

    /**
     * Position in milliseconds of the loaded track, or -1 when no prepared track is loaded.
     */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in milliseconds of the loaded track, or -1 when none is known.
     */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Written into the playlist as well, since the playlist chooses the next track.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatModeValue() {
        // The playlist's mode wins; the service's own mode is the fallback when no playlist, or no
        // mode, is held.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleModeValue() {
        // SEQUENTIAL when neither a playlist nor its shuffle mode is known.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

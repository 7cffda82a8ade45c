/*
 * Shows one playlist as a list with playback controls, playing it through a bound audio service
 * and caching tracks through a bound cache service. The playlist is built from resource string
 * arrays in onCreate, or a playlist manager service loads or expands it and replies by local
 * broadcast. onStart binds both services and registers the broadcast receivers, onStop releases
 * them, and each connection callback reconciles the activity's playlist with the service. Shuffle
 * and repeat modes persist in preferences and are copied into both playlists. Row context menus
 * set system sounds, share, show track info and issue download and playback commands.
 */
package com.syvitix.music.inna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter's row callbacks arrive here. A tap calls onTrackSelected, and a long press builds
 * the context menu through onCreateTrackMenu, whose group and item ids onContextItemSelected later
 * reads back. The same object handles clicks on the playback buttons and the mode indicators that
 * onCreate wires up.
 */
public class Audio533287 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text written to the title view by setTrackTitle. updateControls and the state
     * broadcasts compare it with the no_track string to decide whether a title may be overwritten
     * or blanked. It is restored from saved state, so the title survives recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi cacheListener;
    /**
     * The activity's own playlist, which drives the list rows. A load or expand broadcast replaces
     * it with the manager's playlist, and at connect time it is replaced by the service's own
     * playlist when that one is compatible.
     */
    private Playlist playlist;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * True when a saved playlist exists; onCreateOptionsMenu keeps the refresh item only then.
     */
    private boolean needRefresh;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu starts
     * the spinner once it finds the refresh item.
     */
    private boolean refreshSpinnerPending;
    /**
     * True when a saved JSON playlist exists. It gates saving in onStop and reloading or expanding
     * again in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar progressBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView blinkView;
    private TextView totalTimeView;
    /**
     * At most one sync task runs per start; null means startCacheSync may launch a new one.
     */
    private Audio533287.CacheSyncTask syncTask;
    /**
     * Stays -1 until onCreate reads it from AppInfo; it is passed back when the app display name
     * is built for share text.
     */
    int defaultColor = -1;

    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm, matching the context menu
     * groups; -1 means no request is pending. The pair survives the trip through the
     * write-settings screen and the runtime permission dialog, and every path that ends a request
     * resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast object is reused, so a new mode message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Both tint colors start equal; applyTheme replaces them from the toolbar theme or the swatch
     * color.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so nearly every control path checks this for null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Holds the result of bindService, so it can be true before the connection callback has
     * delivered cacheService.
     */
    private boolean cacheBound;
    /**
     * Marks a bind that is in flight, so onStart and playTrack do not bind twice before
     * onServiceConnected sets serviceBound; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and the toolbar share action. All start enabled, and
     * the handlers check them again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks
     * change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is -1 when absent.
     * Whichever of onServiceConnected and updateListView first sees both a playlist and a service
     * consumes it and resets both fields, so a track auto-plays at most once per creation.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Each run shows or hides the elapsed-time view and then flips the flag, so successive runs
     * alternate and the time blinks while playback is paused. startBlinking posts this runnable
     * and stopBlinking removes it.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (blinkView != null) {
                blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. A position of -1 means none is known, and
     * the label then falls back to 0:00. The runnable posts itself again only while isPlaying is
     * true, so after a pause or stop the chain ends until updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Track info dialog state. It is written to and restored from the instance state bundle, so an
     * open dialog and its scroll offset survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is up, and it
     * is also saved so the fetch runs again after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    PendingTask pendingTask;

    /**
     * URL whose HTML fetch last failed. It is volatile because fetch callbacks can write it off
     * the main thread. For the same stream URL, onPrepareDialog skips a new fetch and shows empty
     * metadata instead.
     */
    volatile String lastFailedUrl;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Connection to the audio service. On connect it reconciles the activity's playlist with
     * whatever the service already holds, then consumes any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder localBinder = (LocalBinder) iBinder;
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // If the player is already paused on our playlist, this starts the blink that a
            // freshly created activity would otherwise not show.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Three cases follow. If the service has no playlist, it takes ours without
                // auto-play. If it holds a compatible one, we adopt the service's object, keeping
                // its current index and state, and point the adapter at it. If it holds another
                // playlist, both sides keep their own.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isCompatibleWith(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // An explicit track from the intent wins over a plain pending auto-play, which
                // starts at index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    AudioCacheService cacheService;
    /**
     * Connection to the cache service. On connect it points the service at the shared cache file
     * and starts the cache sync, which needs both this service and a playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder localBinder = (LocalBinder) iBinder;
            cacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;
            // Switch to the shared cache file, then merge this activity's own cache file into it.
            AudioCacheService service = cacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // A null cacheMap means nothing is loaded, so only the name is set. If a map is
                // loaded under another name, that file is saved and closed first so its entries
                // are kept. If there is no current name, the name is set with the flag true.
                if (service.cacheMap != null) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.setCurrentFilename(cacheFilename, true);
                        } else {
                            service.saveCache(service.currentFilename);
                            service.closeCache(service.currentFilename);
                            service.setCurrentFilename(cacheFilename, false);
                        }
                    }
                } else {
                    service.setCurrentFilename(cacheFilename, false);
                }
            }
            // AudioCacheLoader merges the activity's own cache file into the shared one and
            // deletes it. The merge is skipped when that file is already loaded or is the current
            // file, so repeated connects do not merge it twice.
            String ownCacheFilename = "Audio533287_cache.dat";
            if (ownCacheFilename.length() > 0 && !AudioCacheService.isCacheFileLoaded(service, ownCacheFilename)
                    && !ownCacheFilename.equals(service.currentFilename)) {
                Intent mergeIntent = new Intent(service, AudioCacheLoader.class);
                mergeIntent.putExtra("com.syvitix.music.inna.extra.FILENAME", ownCacheFilename);
                mergeIntent.putExtra("com.syvitix.music.inna.extra.MERGE_AND_DELETE", true);
                service.startService(mergeIntent);
            }
            // Called here too, since updateListView may have run before the cache service was
            // available.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * From API 23, writing system settings needs a grant that the user gives in a settings screen.
     * On older versions the manifest permission is enough, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports no phone radio; a device
     * without a TelephonyManager is treated as having a phone. The result hides and refuses the
     * ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A two-step flow. The user confirms, the system write-settings screen opens with request code
     * 50, and onActivityResult then continues with the storage permission using the stored code
     * and track. Choosing no, dismissing or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syvitix.music.inna"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, yesNoListener)
                .setNegativeButton(android.R.string.no, yesNoListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * If storage writing is already granted, the sound is set at once and the pending pair is
     * cleared. Otherwise a rationale dialog either comes first or the system request goes out
     * directly. In both cases onRequestPermissionsResult finishes the job with the stored track
     * index, so the pair must stay set until then.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio533287.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code picks the sound type: 1 is ringtone, 2 is notification, 3 is alarm.
            // Any other code does nothing here.
            switch (requestCode) {
                case 1: {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.syvitix.music.inna.Audio533287.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533287_PlaylistManager.class);
        // The manager fills this empty shell from the four resource arrays named below. The
        // current shuffle and repeat modes go in now, so the expanded playlist keeps them.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio533287/playlist_974187_856827_533287";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio533287_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533287_track_files);
        expandIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533287_track_titles);
        expandIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533287_track_descriptions);
        expandIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533287_track_types);
        // With SAVE_AFTER_EXPANDING the manager writes the result to this JSON file, which later
        // loadPlaylist calls read. The reply arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
        // and that hides the spinner shown below.
        expandIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.FILENAME", "Audio533287_playlist.json");
        expandIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than expiration
     * milliseconds. onCreate passes 0 when a track-info dialog or fetch is being restored, and
     * DAY_IN_MILLIS (24 hours) otherwise. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long expiration) {
        Intent loadIntent = new Intent("com.syvitix.music.inna.Audio533287.PlaylistManager.action.LOAD",
                null, this, Audio533287_PlaylistManager.class);
        loadIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.FILENAME", "Audio533287_playlist.json");
        loadIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist. It then
     * restores the list position saved by savePlaybackState, resolves a pending auto-play if the
     * service is connected, and tries to start the cache sync.
     */
    private void updateListView() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A pending track plays only when the service is active, or when it is paused on a
            // different playlist. Example: with autoPlayTrack 2 and the service paused on a
            // compatible playlist, nothing plays, yet the flags are still cleared, so the paused
            // track is not replaced.
            if (autoPlayTrack >= 0) {
                boolean isCompatible = playlist.isCompatibleWith(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isCompatible)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isCompatible = playlist.isCompatibleWith(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isCompatible)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
        startCacheSync();
    }

    /**
     * Reconciles the rows with the cache once both the playlist and the cache service are there;
     * once per start, as onStop cancels and clears the task.
     */
    private void startCacheSync() {
        if (syncTask == null && playlist != null && cacheService != null) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * The item is taken from the adapter's playlist, not from the field, and nothing is sent
     * without a connected service. The activity's playlist goes to the service first, so the
     * TRACK_INDEX extra indexes into it.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(track) : null) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.syvitix.music.inna.extra.TRACK_INDEX", track);
                startService(playIntent);
                // Dropping the title view makes updateControls treat the title as unset and write
                // the service's current title, instead of keeping the previous track's title.
                trackTitleView = null;
                // If the activity is not bound yet, binding now delivers the connection callback,
                // which refreshes the controls; otherwise they are refreshed directly.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playlistConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The elapsed-time view is also the blinking view. Like the other setters, this looks the view
     * up lazily and caches it, and onStop does not clear it.
     */
    private void setCurrentTime(String time) {
        if (blinkView == null) {
            blinkView = findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stores the text even when the view is missing, so statusText stays the reference for later
     * comparisons and for saved state.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * A named file, separate from the per-activity getPreferences file that holds the list
     * position, so these mode keys are kept apart from it.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.syvitix.music.inna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Turns the stored name back into the enum, or uses OFF when none is stored. The fallbacks to
     * the playlist, then the service, then OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatModeValue();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, retints the icon, and persists the mode
     * with commit, which writes synchronously. The toast appears only for a non-empty message, so
     * menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default under the PLAYLIST_MODE
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleModeValue();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Turning shuffle on reshuffles the local playlist. Turning it off only changes the mode and
     * leaves any existing shuffle order in place.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service playlist.
                boolean copied = false;
                // The service reuses the local order when it has no items or the same number of
                // items. Example: a 10-entry local order and a 10-item service playlist share the
                // order, but with 12 service items the service shuffles on its own. The copy gives
                // the service its own list, so later changes on one side do not touch the other.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. Every other mode
     * resets the drawable and tints it with the secondary color, so the indicator reads as off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK are tinted with the
     * primary color, and OFF and any other mode with the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads both modes from preferences, so the icons match what was last stored rather than the
     * playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Saves the list position and the playback state.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example on an empty list.
            // It is stored as 0, so updateListView scrolls to the top.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // Player state and current index are stored only when a playlist exists; the
                    // list position is stored either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used throughout: the controls, seeking, prev and next act on the service only when
     * its playlist is compatible with the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isCompatibleWith(audioService.getPlaylist());
    }

    /**
     * If onCreateOptionsMenu has not found the refresh item yet, the request is only remembered.
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshAction() {
        refreshSpinnerPending = true;
        if (refreshMenuItem != null) {
            refreshSpinnerPending = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu existed is dropped
     * too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    private void resetSeekBar() {
        if (progressBar == null) {
            progressBar = findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the cached reference.
     * When the service is on our playlist, the bar is enabled and filled from the service.
     * Otherwise every control is reset to the no-track state and the rows are redrawn.
     */
    private void updateControls() {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service title is written only when the title is unset or shows no_track,
                    // so an error or now-playing text set by a broadcast is not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    // Position and duration use -1 for unknown, which is shown as 0:00. Otherwise
                    // the same value sets both the bar and the label that TimeFormatter produces.
                    int position = audioService.getPosition();
                    String message = null;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        message = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        message = "0:00";
                    }
                    setCurrentTime(message);
                    position = audioService.getDuration();
                    message = null;
                    if (position != -1) {
                        message = TimeFormatter.format(position);
                    } else {
                        message = "0:00";
                    }
                    setTotalTime(message);
                    // The once-a-second poller starts only while the service is playing; while
                    // paused, the bar stays where it is.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only drags by the user seek,
                // and only on our playlist; programmatic setProgress calls arrive with fromUser
                // false and are ignored.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so they reflect that the service is not on this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to save the playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.syvitix.music.inna.Audio533287.PlaylistManager.action.SAVE", null,
                this, Audio533287_PlaylistManager.class);
        saveIntent.putExtra("com.syvitix.music.inna.PlaylistManager.extra.FILENAME", "Audio533287_playlist.json");
        // The playlist reaches the manager through a static slot on the manager class, so it must
        // be set before the service starts and reads it.
        Audio533287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track selected when the
     * service playlist differs from this activity's one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                // same stays true when both references point to the same object. Otherwise every
                // listed field, from id through items and shuffle order, must be equal. Any
                // difference, or a missing local playlist, takes the path that finds the service's
                // current item in the new playlist.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.folderName, current.folderName)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // If the service is playing an unrelated playlist, it is left alone and does
                    // not receive the new playlist.
                    if (!servicePlaylist.isCompatibleWith(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused only when it still points at the item
                    // being played. Otherwise the new playlist is searched, first by item equality
                    // and then by URL ignoring case. Example: the service plays an item whose URL
                    // is Song.MP3 and the new list has song.mp3 at 3, so index 3 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When nothing matched, the index is -1 and the new playlist's current index
                    // stays as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's player state makes the new playlist agree with what the
                // service is doing before the service receives it.
                newPlaylist.state = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a toast and stops when external storage is not mounted, there is no playlist or item,
     * the item is a live stream, or a ringtone is asked for on a device without a phone. Otherwise
     * SetRingtoneService does the work, and its RINGTONE_SET and ERROR broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setSystemSound(int track, int soundType) {
        String resultMessage = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.source.isStream()) {
                        resultMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syvitix.music.inna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syvitix.music.inna.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folderName);
                            intent.putExtra("com.syvitix.music.inna.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            resultMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Exactly one of play and pause is visible. A playing service counts as playing only if it is
     * on our playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants, and those are the only
     * ones the callers here pass.
     */
    private String getSoundTypeName(int soundType) {
        String result = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return result;
    }

    /**
     * The running flag prevents a second post while a blink cycle is already scheduled. The first
     * toggle comes after the helper's interval.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            BlinkHelper helper = blinkHelper;
            if (!helper.running) {
                helper.handler.postDelayed(helper.runnable, helper.interval);
                helper.running = true;
            }
        }
    }

    /**
     * Leaves the time visible, so it cannot stay hidden when the cycle stops mid-blink. Nothing
     * happens before the time view has been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && blinkView != null) {
            BlinkHelper helper = blinkHelper;
            helper.handler.removeCallbacks(helper.runnable);
            helper.running = false;
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Touches the file system, which is why CacheSyncTask calls it from its background thread. A
     * null or empty name counts as not available.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by commas
     * with empty ones skipped, then the URL when the item is shareable. Example: title Song,
     * artist Band and album Live give Song (Band, Live). Without a title only the URL is used. An
     * empty result is returned as is, so callers can use the app name instead.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String albumTitle = audioItem.album;
                String releaseYear = audioItem.year;

                boolean needArtist = (artist != null) && (artist.length() > 0);
                boolean needAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean needYear = (releaseYear != null) && (releaseYear.length() > 0);

                if (needArtist || needAlbum || needYear) {
                    String text = title + " (";
                    if (needArtist) {
                        text += artist;
                        if (needAlbum) {
                            text += ", " + albumTitle;
                        }
                        if (needYear) {
                            text += ", " + releaseYear;
                        }
                    } else if (needAlbum) {
                        text += albumTitle;
                        if (needYear) {
                            text += ", " + releaseYear;
                        }
                    } else if (needYear) {
                        text += releaseYear;
                    }
                    text += ")";
                    title = text;
                }
                if (audioItem.isShareable()) {
                    if (title != null && title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                result = title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    result = audioItem.url;
                }
            }
        }
        return result.length() == 0 ? result : getString(R.string.listening_to, result);
    }

    /**
     * Null or empty messages are dropped before the shared toast is touched.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the primary color is derived from the toolbar theme. Without a toolbar
     * theme the previous primary color stays. The secondary color is derived from the primary one,
     * or equals it. The views must already exist.
     */
    private void applyTheme(int color) {
        if (color != -1) {
            primaryColor = color;
        } else {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                primaryColor = color;
            }
        }
        // Secondary starts equal to primary and is derived from it only when a toolbar theme
        // exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }
        // Playback buttons and text take the primary color and the mode indicators the secondary
        // color. updateShuffleIcon and updateRepeatIcon later retint the indicators to match their
        // mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is not relied on; the grant is checked directly, and when present the flow
        // continues with the storage permission for the stored sound and track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and resumes at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.syvitix.music.inna.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.syvitix.music.inna.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, prev and next only move the local
                // selection and redraw the rows; playback does not start.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor, int dominantSwatchTitleTextColor) {
        // -1 means no swatch color was found, so the controls keep their background. The title
        // text color goes to applyTheme, which also treats -1 as a request to use the theme
        // colors.
        if (dominantSwatchColor != -1) {
            toolbarColor = dominantSwatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(dominantSwatchTitleTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share action is pinned to the toolbar with its own icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for a saved, expandable playlist. Keeping a reference lets
        // showRefreshAction turn it into a spinner, and a spinner requested earlier is started
        // now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode, so the radio group reflects the
        // preferences each time the menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleModeItem = shuffleModeSubMenu.findItem(menuItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                repeatModeItem = repeatModeSubMenu.findItem(menuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the service's current index, which is valid only when the service is
                // on our playlist and has a track.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so updateListView can return to it
                // when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                Intent intent = null;
                String text = "";
                // Prefers the service's current title and shareable URL. With no service track it
                // falls back to the playlist's current item, and with no text at all it uses the
                // app's display name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getDisplayName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Group 6 appears only for a non-null item. Groups 1 to 4
     * follow the feature switches, and group 1 also needs a phone.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19: download and play, download, cancel, play, resume, pause, stop,
            // restart, delete.
            int[] cacheAndPlaybackTitles = {R.string.audio_context_menu_download_and_play,
                    R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
                    R.string.audio_context_menu_play, R.string.audio_context_menu_resume,
                    R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                    R.string.audio_context_menu_restart, R.string.audio_context_menu_delete};
            // The download entries (11 to 13 and 19) only for a track that can be cached.
            boolean cacheable = item != null && item.isCacheable() && !item.source.isStream();
            // Groups 14 to 18 are always added for a valid index. Example: for a live stream item
            // the loop adds only play, resume, pause, stop and restart.
            for (int group = 11; group <= 19; group++) {
                if (cacheable || (group > 13 && group < 19)) {
                    menu.add(group, index, 0, cacheAndPlaybackTitles[group - 11]);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateTrackMenu; NO_POSITION means the menu was
        // not built for a row.
        int track = menuItem.getItemId();
        if (track == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need write-settings access on API 23 and later, then storage
            // access. The stored code carries the sound type through both steps.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getDisplayName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // The progress dialog's prepare step starts the fetch for pendingItem, so pendingItem
            // must be set before showDialog.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isCacheable() && !item.source.isStream()) {
                        // A new request code for each download keeps separate PendingIntents from
                        // replacing one another. The play intent carries the playlist id and a
                        // PendingIntent that reloads the saved playlist, so the service can play
                        // the track when the cache service fires it after the download.
                        int requestCode = IdGenerator.nextId();
                        String title = item.title;
                        Intent intent = new Intent("com.syvitix.music.inna.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.syvitix.music.inna.extra.TRACK_INDEX", track);
                        intent.putExtra("com.syvitix.music.inna.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.syvitix.music.inna.extra.PLAYLIST_ID", playlist.ownerClassName);
                        }
                        intent.putExtra("com.syvitix.music.inna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533287_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.syvitix.music.inna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio533287_PlaylistManager.createLoadIntent(this,
                                "Audio533287_playlist.json");
                        intent.putExtra("com.syvitix.music.inna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (downloadPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // If the cache service is bound, it takes the download directly; otherwise
                        // an intent starts the service with the URL and the autoplay
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.downloadFile(item.url, false, true, downloadPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.syvitix.music.inna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syvitix.music.inna.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.syvitix.music.inna.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syvitix.music.inna.extra.AUTOPLAY_INTENT",
                                    downloadPendingIntent);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isCacheable() && !item.source.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.url);
                        } else {
                            Intent downloadIntent = new Intent("com.syvitix.music.inna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syvitix.music.inna.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.syvitix.music.inna.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service, and entries that are not queued or
            // downloading are left alone.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        // Cancel a queued or running download of this item.
                        AudioCacheService service = cacheService;
                        String url = item.url;
                        if (service.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheStatus status = service.cacheMap.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.syvitix.music.inna.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.syvitix.music.inna.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.syvitix.music.inna.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.syvitix.music.inna.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                // Play and resume both send a play request for the track through playTrack.
                playTrack(track);
                return true;
            }
            case 16: {
                // Pause and stop act only on the service's current item on our playlist; other
                // rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isCurrentItem(track)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isCurrentItem(track)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 18: {
                // Restart on the current item seeks to 0 and resets its saved cache progress. On
                // any other row only the saved progress is reset, and only when the cache service
                // is bound.
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    if (playlist.isCompatibleWith(audioService.getPlaylist()) && playlist.isCurrentItem(track)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(track), 0);
                        }
                        notify = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(track), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        // Delete goes to the bound service, or by intent when the service is not
                        // bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.syvitix.music.inna.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.syvitix.music.inna.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes such as NO_POSITION come from taps that do not map to a row.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, restores saved state and then decides where the playlist comes
        // from; binding and receivers wait for onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533287_activity_title);

        // With an inflated id of NO_ID the inflated root keeps the id given in its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons from the inflated controls send their clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the list's own size, so RecyclerView can skip
        // laying out its parent when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean itemSelected = false;
        // Restores dialog and title state. A saved pendingItem means an info fetch was cut off,
        // and it is counted so the fetch runs again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                itemSelected = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist.
        // Otherwise a saved playlist is loaded, and without one the playlist is built here,
        // synchronously, from the resource arrays.
        if (!Audio533287_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefresh = true;
                long expiration = showingTrackInfo || itemSelected ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(expiration);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio533287/playlist_974187_856827_533287";
                builder.state = Playlist.Builder.State.BUILDING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio533287_track_files);
                String[] titles = resources.getStringArray(R.array.Audio533287_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio533287_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio533287_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.BUILDING;
                boolean cancelled = false;
                // The four arrays must have the same length, since entry i of each describes track
                // i. If the lengths differ, the playlist is built with no items.
                if (files != null && titles != null && descriptions != null && types != null
                        && files.length == titles.length && files.length == descriptions.length
                        && files.length == types.length) {
                    builder.items = new ArrayList<>(files.length);
                    for (int i = 0, len = files.length; i < len; i++) {
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String url = files[i];
                        // Each type string must be the exact name of an AudioItem.Type constant,
                        // or valueOf throws.
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.url = url;
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        itemBuilder.type = type;
                        AudioItem audioItem = itemBuilder.build();
                        builder.items.add(audioItem);
                    }
                }
                // Only a loop that completes sets the build time and marks the builder DONE.
                if (!cancelled) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateListView();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // whether a saved playlist exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefresh = playlistExpandable;
            }
            if (Audio533287_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view here, because this is the only point
        // where it is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action; bindRequested marks the bind as in flight until the
        // connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.syvitix.music.inna.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.syvitix.music.inna.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when absent, and onStop unregisters and clears it, so
        // each start registers one of each. These are local broadcasts, so they are delivered only
        // within this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvitix.music.inna.broadcast.STATE_CHANGED");
            filter.addAction("com.syvitix.music.inna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syvitix.music.inna.broadcast.POSITION_CHANGED");
            filter.addAction("com.syvitix.music.inna.broadcast.TRACK_CHANGED");
            filter.addAction("com.syvitix.music.inna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvitix.music.inna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syvitix.music.inna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvitix.music.inna.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever state is known; the connection callback refreshes them
        // again once the service arrives.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved here unless the manager is still saving or expanding.
        if (playlistExpandable && !Audio533287_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling and clearing the task lets startCacheSync run again after the next start.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that later calls look them up again.
        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // When coming back from the stopped state with a saved playlist, the manager's last status
        // decides what happens. EXPANDED expands again, and SAVED reloads the file if it is less
        // than a day old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            ExpandStatus status = Audio533287_PlaylistManager.readStatus(this);
            if (status == ExpandStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == ExpandStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // configChanging is true only from onRetainCustomNonConfigurationInstance, which runs when
        // the activity is recreated for a configuration change, until the next onPause.
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound requests. A grant sets the sound for the stored track, and
        // any answer clears the pending pair.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onDestroy() {
        // Stops an info fetch that would otherwise report back to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533287_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True for a non-null URL that differs from the last failed one; a null URL counts as not new.
     */
    private boolean isNewFailedUrl(String url) {
        if (url != null && !url.equals(lastFailedUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Metadata is used only when it is not the shared empty instance, compared by reference. Its
     * description goes after the title, separated by two line breaks. The status block lists
     * online state, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String eol = System.getProperty("line.separator");
        String shoutcastText = "";
        if (metadata != null && metadata != TrackMetadata.empty()) {
            if (metadata.getDescription().length() > 0) {
                trackInfoTitle = item.title + eol + eol + metadata.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            shoutcastText += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + eol;
            shoutcastText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
            shoutcastText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
            shoutcastText += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The fetch behind the progress dialog is over.
     */
    void hideProgress() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Clears every field of the info dialog, before the fields of a new track are set.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New dialog content starts at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    void showTrackInfo(final AudioItem item,
                       final TrackMetadata metadata) {
        // Clearing the pending pair marks the fetch as done, so cancelling the progress dialog
        // afterwards does nothing.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting moves the dialog swap to the main thread after the fetch callback: the
            // progress dialog goes away and the info dialog opens at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    boolean configChanging;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                // Cancelling the progress dialog cancels the fetch, and removeDialog discards the
                // dialog so the next show builds a new one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections shows its heading, divider and text only when its field is
        // non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the content is tall enough to hold the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            } else {
                return;
            }
        } else if (id == 3) {
            // onPrepareDialog runs on every showDialog(3), so each show starts one fetch. Streams
            // fetch HTML unless the URL failed last time, assets are read through a file
            // descriptor, and other items go through TrackInfoFetchTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isStream()) {
                    if (isNewFailedUrl(item.url)) {
                        pendingItem = item;
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchListener(this, item));
                        pendingTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.url});
                        return;
                    }
                    // A URL that failed before gets empty metadata at once instead of another
                    // fetch.
                    showTrackInfo(item, TrackMetadata.empty());
                } else {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetLoadTask assetLoadTask = new AssetLoadTask(new TrackMetadataListener(this, item),
                                new TrackInfoRunnable(this, item), new TrackInfoFailedRunnable(this));
                        pendingTask = assetLoadTask;
                        try {
                            String name = item.url;
                            String folderName = playlist.folderName;
                            // Example: folder music and url a.mp3 give music/a.mp3; a null or
                            // empty folder leaves the name unchanged.
                            String path = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + name : name;
                            assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If openFd fails, the fetch ends: the pending pair is cleared and the
                            // progress dialog is removed on the main thread.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio533287.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoFetchTask trackInfoFetchTask = new TrackInfoFetchTask(new TrackMetadataListener(this, item),
                                new TrackInfoRunnable(this, item), new TrackInfoFailedRunnable(this));
                        pendingTask = trackInfoFetchTask;
                        trackInfoFetchTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio533287.this, "BUG CHECK: No track information is available!",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Receives the playlist manager's replies. A load or expand result replaces the activity's
     * playlist and is synced to the service. A missing saved playlist starts an expand, and an
     * expand error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Compatibility is judged against the old playlist, before the field is replaced
            // below.
            boolean hasExistingService = audioService != null;
            if ("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsCompatible = false;
                if (hasExistingService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isCompatibleWith(playlist)) {
                        playlistIsCompatible = true;
                    }
                }
                // The modes from preferences override the ones saved in the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio533287_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListView();
                    updateModeIcons();
                    // Saving the loaded playlist writes the saved file again; the expand path
                    // skips this because the manager saves after expanding.
                    savePlaylist();
                    if (playlistIsCompatible) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistIsCompatible = false;
                if (hasExistingService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isCompatibleWith(playlist)) {
                        playlistIsCompatible = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio533287_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListView();
                    updateModeIcons();
                    if (playlistIsCompatible) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.syvitix.music.inna.PlaylistManager.extra.STATUS");
                if (message != null) {
                    ExpandStatus status = ExpandStatus.valueOf(message);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service is on another playlist, so playback started from a
     * different screen does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.syvitix.music.inna.broadcast.STATE_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.syvitix.music.inna.extra.STATE");
                // The STATE extra must name an AudioService.PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(message);
                switch (state) {
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    // Stopping resets the time and the buttons and blanks a real title, but leaves
                    // the no_track text in place.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syvitix.music.inna.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.syvitix.music.inna.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.syvitix.music.inna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked whenever the title currently shows something other than no_track.
                String text = intent.getStringExtra("com.syvitix.music.inna.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.syvitix.music.inna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syvitix.music.inna.broadcast.ERROR".equals(action)) {
                // Error messages are shown on the title line.
                String error = intent.getStringExtra("com.syvitix.music.inna.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache item's status changed: the rows show it.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvitix.music.inna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syvitix.music.inna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs off the main thread but reads the activity's fields directly through the back-reference
     * that startCacheSync sets. It checks each track's cache entry against the files on storage.
     * When the audio service is present, it also marks the service's current track as playing,
     * streaming or paused.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio533287 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                AudioItem serviceItem = null;
                boolean serviceIsActive = false;
                boolean mediaIsAvailable = false;
                String state = Environment.getExternalStorageState();
                // Read-only media still allows checking whether cached files exist.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mediaIsAvailable = true;
                }
                boolean isOnWifi = NetworkUtils.isWifi();
                if (this.activity.audioService != null) {
                    // The service counts as active only when its playlist is compatible; only then
                    // is its current item compared with each row.
                    serviceIsActive = this.activity.playlist.isCompatibleWith(this.activity.audioService.getPlaylist());
                    serviceItem = serviceIsActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = this.activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrentUrl = false;
                            // Rows match by normalized URL ignoring case; if either side has no
                            // URL there is no match.
                            if (serviceItem == null || item.url == null || serviceItem.url == null) {
                                isCurrentUrl = false;
                            } else {
                                isCurrentUrl = AudioItem.normalizeUrl(item.url)
                                        .equalsIgnoreCase(AudioItem.normalizeUrl(serviceItem.url));
                            }
                            if (this.activity.cacheService.hasEntry(itemUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemUrl);
                                // A pinned entry whose file is gone loses its cached flag. A
                                // DOWNLOADED entry is marked cached if its file exists and reset
                                // to NONE otherwise.
                                if (cacheItem.pinned) {
                                    boolean fileFound = mediaIsAvailable
                                            && this.activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!fileFound) {
                                        this.activity.cacheService.setFileCached(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileFound = mediaIsAvailable
                                            && this.activity.isCachedFileAvailable(cacheItem.filename);
                                    if (fileFound) {
                                        this.activity.cacheService.setFileCached(itemUrl, true);
                                    } else {
                                        this.activity.cacheService.setItemCacheStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued cacheable downloads start only on Wi-Fi.
                                if (isOnWifi && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        this.activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on a row that the service
                                    // is not playing becomes STOPPED. Example: the service moved
                                    // from track 3 to track 4, so track 3's stale PLAYING becomes
                                    // STOPPED and track 4 is marked below.
                                    if (!serviceIsActive || !isCurrentUrl) {
                                        this.activity.cacheService.setItemCacheStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Marks the service's current row; a stopped service sets nothing
                            // here.
                            if (serviceIsActive && isCurrentUrl) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemCacheStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemCacheStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemCacheStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback statuses
                    // stay as stored.
                    int len = this.activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (this.activity.cacheService.hasEntry(itemUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.pinned) {
                                    boolean fileFound = mediaIsAvailable
                                            && this.activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!fileFound) {
                                        this.activity.cacheService.setFileCached(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileFound = mediaIsAvailable
                                            && this.activity.isCachedFileAvailable(cacheItem.filename);
                                    if (fileFound) {
                                        this.activity.cacheService.setFileCached(itemUrl, true);
                                    } else {
                                        this.activity.cacheService.setItemCacheStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled sync, or one that changed nothing, leaves the rows alone.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a Playlist
 * from a private file, expands the current Playlist with tracks from string-array resources, and
 * saves it back. Each step records an ExpandStatus both in a field and in shared preferences, so
 * static helpers such as isLoadingOrExpanding can read the last status from any context. Results
 * go out as local broadcasts that carry a filename, playlist id or status. Loaded or expanded
 * playlists also go to AudioService and into the static currentPlaylist, which the expand and save
 * actions work on. A cancel intent is handled in onStartCommand before it is queued, and it marks
 * the active file handler and expander as cancelled.
 */
package com.syvitix.music.inna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Intents are handled in turn on one worker thread, while onStartCommand and onDestroy run on the
 * main thread; the volatile fields are the ones both threads touch.
 */
public class Audio533287_PlaylistManager extends IntentService {
	// Used to read/write the playlist.
	private volatile Playlist.FileHandler fileHandler;

	// Used to expand the current playlist
	private volatile Playlist.Expander expander;

	// Hold for the currently active Playlist.
	private static Playlist currentPlaylist;

	/*
	 * Used to enable the broadcasting of locally broadcasted information to
	 * registered listeners.
	 */
	private LocalBroadcastManager broadcastManager;

	// Action Constants
	private static final String ACTION_LOAD = "com.syvitix.music.inna.Audio533287.PlaylistManager.action.LOAD";

	private static final String ACTION_CANCEL = "com.syvitix.music.inna.Audio533287.PlaylistManager.action.CANCEL";

	private static final String ACTION_EXPAND = "com.syvitix.music.inna.Audio533287.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.syvitix.music.inna.Audio533287.PlaylistManager.action.SAVE";

	// Broadcast Constants
	private static final String BROADCAST_PLAYLIST_LOADED = "com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "com.syvitix.music.inna.Audio533287.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.syvitix.music.inna.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.syvitix.music.inna.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.syvitix.music.inna.PlaylistManager.extra.STATUS";

	// Extra for LOAD
	private static final String EXTRA_MAX_AGE = "com.syvitix.music.inna.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extra params for EXPAND
	private static final String EXTRA_FILES_RES_ID = "com.syvitix.music.inna.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.syvitix.music.inna.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syvitix.music.inna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syvitix.music.inna.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Miscellaneous
	private static final String PREFS_FILENAME = "com.syvitix.music.inna.Audio533287.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syvitix.music.inna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Status
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;

	// Flags
	private volatile boolean cancelled;

	public Audio533287_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio533287_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a Playlist from a file.
	 * 
	 * @param filename
	 *            Name of the Playlist file.
	 * @return Intent ready to be started.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533287_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is; a LOAD intent
		// without this extra defaults to one day instead.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Reads a Playlist from the given file.
	 * 
	 * @param filename
	 *            Name of the Playlist file.
	 * @param maxAge
	 *            Maximum age in milliseconds; 0 or less accepts any age.
	 * @return Playlist read from the file, or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		// A new handler for each load replaces the field, so cancel requests from onStartCommand
		// and onDestroy reach the current job.
		fileHandler = new Playlist.FileHandler();
		if (fileHandler != null) {
			boolean cancelled = false;
			try {
				final long now = System.currentTimeMillis();
				fileHandler.load(this, filename);
				// A cancelled load sets no status here; a failed one is ERROR_LOADING.
				if ((fileHandler.isCancelled() == true) || (fileHandler.state == Playlist.FileHandler.State.FAILED)) {
					cancelled = true;
					if (fileHandler.state == Playlist.FileHandler.State.FAILED) {
						setStatus(ExpandStatus.ERROR_LOADING);
					}
				}
				else {
					final long age = now - fileHandler.timestamp;
					// A timestamp later than the load start gives a negative age and also counts
					// as stale. With a maxAge of one day (86400000 ms), a file stamped 90000000 ms
					// earlier is rejected.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						cancelled = true;
						setStatus(ExpandStatus.STALE);
					}
				}
				if (cancelled != true) {
					playlist = new Playlist(fileHandler, this);
					
					if (cancelled != true) {
						setStatus(ExpandStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.playlistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(ExpandStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ExpandStatus.ERROR_LOADING);
			}
		}

		// Null after a cancel, failure, stale file or missing file; except for a cancel, the
		// reason is left in status.
		return playlist;
	}

	/**
	 * Reads the status last stored by setStatus, so other components can check progress without
	 * the service instance; UNKNOWN when nothing was ever stored.
	 */
	static ExpandStatus readStatus(final ContextWrapper contextWrapper) {
		ExpandStatus status = ExpandStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
			status = ExpandStatus.valueOf(preferences.getString(STATUS_KEY, ExpandStatus.UNKNOWN.name()));
		}

		return status;
	}

	// PUBLIC GETTERS
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast string above, so listeners can filter
		// for them by prefix.
		return "com.syvitix.music.inna.Audio533287.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so the playlist outlives any one service instance and the next
		// EXPAND or SAVE uses it.
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given Playlist to the given file in the app's private storage.
	 * 
	 * @param filename
	 *            Name of the file to which Playlist is to be saved.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(ExpandStatus.SAVING);

			fileHandler = new Playlist.FileHandler(playlist);
			if (fileHandler == null) {
				return;
			}
			DataOutputStream stream = null;

			try {
				// The handler's state is set by hand here; onDestroy leaves handlers alone while
				// status is SAVING, so this write is not marked cancelled.
				fileHandler.state = Playlist.FileHandler.State.RUNNING;
				try {
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					fileHandler.write(stream);
					fileHandler.state = Playlist.FileHandler.State.FINISHED;
				} catch (IOException e) {
					fileHandler.state = Playlist.FileHandler.State.FAILED;
					// Rethrown after marking FAILED so the outer catch reaches the error path; the
					// finally block still flushes and closes the stream first.
					throw e;
				} finally {
					// stream is null only when opening the file threw; flush sits in its own try
					// so close runs even if flush fails.
					if (stream != null) {
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}

				setStatus(ExpandStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here means the error lines below run only after a caught IOException
				// or failed input checks.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ExpandStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// PRIVATE METHODS
	/**
	 * Helper method to set the status as well as persist it.
	 * 
	 * @param status
	 *            ExpandStatus Enum to set.
	 */
	private void setStatus(final ExpandStatus status) {
		// The field feeds broadcastError and the NOT_LOADED status extra, while the stored copy
		// feeds readStatus.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error to listeners.
	 * 
	 * @param filename
	 *            String for the filename associated with the error.
	 * @param playlistId
	 *            String ID for the Playlist associated with the error.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == ExpandStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final ExpandStatus status = readStatus(contextWrapper);
		return ((status == ExpandStatus.LOADING) || (status == ExpandStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final ExpandStatus status = readStatus(contextWrapper);
		return ((status == ExpandStatus.SAVING) || (status == ExpandStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast path can rely on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Runs on the main thread, possibly while the worker is mid-job; the handler and expander
		// fields are volatile, so the worker thread sees their latest values.
		if ((status != ExpandStatus.SAVING) && (fileHandler != null) && ((fileHandler.state == Playlist.FileHandler.State.PENDING) || (fileHandler.state == Playlist.FileHandler.State.RUNNING))) {
			fileHandler.state = Playlist.FileHandler.State.CANCELLED;
		}
		if ((expander != null) && ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	/**
	 * Core method that will be invoked when an intent gets sent to this Service.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loading a Playlist from a file
				setStatus(ExpandStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A LOAD intent with no max age defaults to one day; createLoadIntent always
				// passes 0, which accepts any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, TimeUnit.DAYS.toMillis(1));
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel flag, whether on the service, the file handler or the expander
					// field, turns the outcome into CANCELLED_LOADING whatever loadPlaylist
					// returned.
					if ((cancelled == true) || ((fileHandler != null) && (fileHandler.isCancelled() == true)) || ((expander != null) && (expander.isCancelled() == true))) {
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						if (playlist == null) {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							message.putExtra(EXTRA_STATUS, status.name());
							message.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(message);
						}
						else {
							if (playlist != null) {
								Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_LOADED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers calling
								// getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								message.putExtra(EXTRA_FILENAME, filename);
								message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(message);
							}
						}
					}
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expanding a Playlist
				setStatus(ExpandStatus.EXPANDING);

				// The Playlist to expand is the current one; the resource
				// arrays come from the intent.
				if (currentPlaylist == null) {
					// EXPAND works only on a loaded or set playlist; without one it reports
					// ERROR_EXPANDING with neither filename nor id.
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Kept before expanding because currentPlaylist is replaced on success, and
					// the error broadcasts below name this id.
					final String playlistId = currentPlaylist.id;
					
					Playlist newPlaylist = null;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check when the flag is set; savePlaylist then
					// reports ERROR_SAVING.
					if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true)) {
						saveAfterExpanding = true;
					}
					
					if (cancelled) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// Stored in the field so onStartCommand and onDestroy can cancel
								// it during expansion; it starts from the current playlist's id
								// and name, and its other fields are copied below.
								expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] types = resources.getStringArray(trackTypesResId);
									
									expander.directory = currentPlaylist.directory;
									expander.version = currentPlaylist.version;
									expander.description = currentPlaylist.description;
									expander.options = currentPlaylist.options;
									expander.ownerClassName = currentPlaylist.ownerClassName;
									
									// Expanding and building run on this worker thread; a cancel
									// that arrives meanwhile is checked right after.
									newPlaylist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					
					if ((expander != null) && (expander.isCancelled() == true)) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(ExpandStatus.EXPANDED);
							
							// AudioService gets the new playlist before the EXPANDED broadcast and
							// before currentPlaylist is replaced.
							AudioService.playlistExpanded(newPlaylist);
							
							if (newPlaylist != null) {
								Intent message = new Intent();
								message.setAction(BROADCAST_PLAYLIST_EXPANDED);
								message.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								message.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(message);
							}
							
							if (saveAfterExpanding == true) {
								// Saving runs after the EXPANDED broadcast, so listeners learn of
								// the expansion before the SAVED or error broadcast.
								savePlaylist(newPlaylist, filename);
							}
						}
						// A job cancelled before the expander ran was reported as CANCELLED_EXPANDING above.
						else if (cancelled != true) {
							setStatus(ExpandStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(ExpandStatus.SAVING);
				// savePlaylist sets SAVING again itself; with no current playlist it ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled on the main thread rather than queued behind a running job, so the flags
			// change while the worker is still busy; stopSelf then asks the system to stop the
			// service, which leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.FileHandler.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist loading, expanding and saving as queued background jobs, reporting each result
 * through local broadcasts. onHandleIntent takes each LOAD, EXPAND or SAVE intent in turn on the
 * worker thread. Load reads a file into the static currentPlaylist. Expand builds a larger
 * playlist from resource string arrays plus that current playlist, and can save it afterwards.
 * Every step goes through setStatus, which writes the status to shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it without an instance. A CANCEL intent is
 * acted on in onStartCommand, where it flags the loader, the expander and the cancelled field that
 * the running job checks.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that handles loading, saving and expanding
 * of playlists in a background thread.
 */
public class Audioplayer_1612511367_6e6c969bff_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.pelrilia.meggyzmp3offlinefullalbum" +
            ".Audioplayer_1612511367_6e6c969bff.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelrilia.meggyzmp3offlinefullalbum" +
            ".Audioplayer_1612511367_6e6c969bff.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelrilia.meggyzmp3offlinefullalbum" +
            ".Audioplayer_1612511367_6e6c969bff.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelrilia.meggyzmp3offlinefullalbum" +
            ".Audioplayer_1612511367_6e6c969bff.PlaylistManager.action.CANCEL";

	/**
	 * Receivers must match on these broadcast actions, which all share the getPrefix() string.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
			"com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID =
            "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
            "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelrilia.meggyzmp3offlinefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME =
            "com.pelrilia.meggyzmp3offlinefullalbum.Audioplayer_1612511367_6e6c969bff.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy, so these fields are
	 * volatile to keep cancellation visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances: a later EXPAND or SAVE job works on what an
	 * earlier LOAD or EXPAND stored here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * send its name as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Creates an intent that loads the given playlist file without checking its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audioplayer_1612511367_6e6c969bff_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the loaded playlist, or null if it could not be loaded,
	 * the loading was cancelled or the playlist is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        PlaylistStatus newStatus;

		Playlist resultPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();

                this.loader.load(this, fileName);

                // the loader has been cancelled or has failed
                if (loader.isFinished() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    return resultPlaylist;
                }

                // check if loaded playlist is too old
                long loadTime = now - loader.loadedAt;

                // maxAge is in milliseconds
                if (maxAgeMillis > 0 && (loadTime < 0 || loadTime > maxAgeMillis)) {
                    // yes, it is too old!
                    setStatus(PlaylistStatus.STALE);
                    return resultPlaylist;
                }

                resultPlaylist = new Playlist(loader, this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(resultPlaylist);

                return resultPlaylist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through an IOException. The cancelled, failed and stale paths return
            // earlier and leave the status as it was: LOADING, or STALE.
            setStatus(newStatus);
        }
        return resultPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Any other value comes from the name
     * setStatus last wrote, so it reflects the last job run by any instance.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
            status =
				PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns prefix like "com.pelrilia.meggyzmp3offlinefullalbum
     *			.Audioplayer_<UNIQUE_PREFIX>.PlaylistManager."
     */
	public static String getPrefix() {
		return "com.pelrilia.meggyzmp3offlinefullalbum.Audioplayer_1612511367_6e6c969bff.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Replaces the loader field with one built around the playlist. Because the status is SAVING
	 * meanwhile, onDestroy does not mark this loader as cancelled.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFile) {
        if (playlistToSave != null && playlistFile != null && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader != null) {
                try {
                    loader.save(this, playlistFile);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFile);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the playlist is null, the file name is null or empty, or the save throws.
        // The error broadcast carries the file name, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
    }

	/**
	 * Every status change passes through here so that the in-memory field and the stored
	 * preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * @param playlistFile the file the playlist has been saved to
	 */
	private void broadcastPlaylistSaved(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
        localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously on the calling thread, so the status is stored before the next
	 * step of the job runs.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
		if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;

        final PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
		return result;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;

        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading too, so callers treat an expansion as a kind of load.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
		return result;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;

        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expansion may end with a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
		return result;
	}

	public Audioplayer_1612511367_6e6c969bff_PlaylistManager() {
		// The class's simple name is passed to IntentService, which uses it to name the worker
		// thread.
		super(Audioplayer_1612511367_6e6c969bff_PlaylistManager.class.getSimpleName());
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast method uses it, and all of them run after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone. Only a pending or running load is marked
		// CANCELLED, so a job still in progress can stop early.
		if (status != PlaylistStatus.SAVING && loader != null && (
				loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
				loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (
				expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
				expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default age limit is one day. createLoadIntent
                // passes 0, which disables the check.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                if ((playlistFile == null) || "".equals(playlistFile)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistFile, null);
					return;
                }

                final Playlist loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillis);

				// Any of these signals sends CANCELLED_LOADING instead of the not-loaded
				// broadcast, even when loadPlaylist returned null.
				if (cancelled || (loader != null && loader.isFinished()) ||
					(expander != null && expander.isFinished())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
                    return;
                }
                if (loadedPlaylist == null) {
					final Intent intentErr = new Intent();

					intentErr.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentErr.addCategory(Intent.CATEGORY_DEFAULT);
					intentErr.putExtra(EXTRA_STATUS, status.name());
					intentErr.putExtra(EXTRA_FILENAME, playlistFile);
					localBroadcastManager.sendBroadcast(intentErr);
					return;
				}

                if (loadedPlaylist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = loadedPlaylist;

					loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist the last load or expansion stored here. If
                // there is none, the job fails with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The intent must carry all four array ids. The default of 0 names no resource, so
                // getStringArray would fail on it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
				    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns off saving. A null name still passes through, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(playlistFile)? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
					final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                        if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the folder and the title, file-name and type prefixes, so the
							// expanded playlist builds its entries the same way as the source.
							expander.folder = playlist.folder;
                            expander.titlePrefix = playlist.titlePrefix;
                            expander.fileNamePrefix = playlist.fileNamePrefix;
                            expander.typePrefix = playlist.typePrefix;
                            expandedPlaylist =
                                expander.expand(
                                    files, titles, descriptions, trackTypes).build();
						}
					}
				}
                // The expander counts as finished when a CANCEL intent or onDestroy cancelled it
                // during expand. A cancelled expansion is reported as such, even if a playlist was
                // built.
                if (expander != null && expander.isFinished()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

					final Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before the broadcast and before the optional save, so both use the
					// expanded playlist.
					currentPlaylist = expandedPlaylist;

					resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(resultIntent);
                    if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFile);
					}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
            }
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. It saves whatever currentPlaylist holds
				// when this job runs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
            }
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Acting on CANCEL
		// here lets it reach a job already running on the worker thread, instead of waiting behind
		// it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

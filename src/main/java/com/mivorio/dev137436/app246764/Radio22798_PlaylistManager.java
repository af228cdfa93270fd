/*
 * Runs playlist jobs as an IntentService: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from string-array resources, and SAVE writes the current playlist to a file, each
 * handled one at a time on the worker thread in onHandleIntent. Each step writes its status to
 * SharedPreferences through setStatus, so the static query methods can read progress from any
 * component without holding the service. Results go out as local broadcasts, and loaded or
 * expanded playlists are also handed to AudioService. The static currentPlaylist links the jobs,
 * so a LOAD or setCurrentPlaylist has to come before EXPAND or SAVE. CANCEL bypasses the queue in
 * onStartCommand.
 */
package com.mivorio.dev137436.app246764;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app246764.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app246764.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.mivorio.dev137436.app246764.Playlist.PlaylistFile;
import com.mivorio.dev137436.app246764.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio22798_PlaylistManager extends IntentService
{
	/**
	 * These four fields are written by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent runs on the worker thread; volatile lets each side see the other's latest
	 * value.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the status; setStatus keeps it equal to the persisted value that the
	 * static queries read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	/**
	 * Last playlist loaded, expanded or set from outside; EXPAND and SAVE work on it, and it is
	 * shared by every instance of the service.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	public Radio22798_PlaylistManager()
	{
		super("Radio22798_PlaylistManager");
	}
	/**
	 * Builds a LOAD intent whose max age is 0, which turns off the staleness check in loadPlaylist
	 * because only positive ages are tested; an intent without that extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.LOAD", null, context, Radio22798_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Reads the file and wraps it in a Playlist, returning null when the load was cancelled or
	 * failed, or the file is stale, missing or unreadable; stale, missing and unreadable each set
	 * their own status, while a cancel or a failure without an exception leaves the caller's
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long ma)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so a slow read does not add to the file's age.
				final long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !(playlistFile.state == PlaylistFileState.FAILED))
				{
					final long tt = currentTime - playlistFile.timestamp;
					// Example: ma of 86,400,000 (one day) and a file written 25 hours ago give tt
					// of 90,000,000, so the result is STALE; a negative tt, from a timestamp in
					// the future, is stale too.
					if (ma > 0 && (tt < 0 || tt > ma))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the persisted status and returns UNKNOWN when none was stored yet; Enum.valueOf throws
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pp = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager", Context.MODE_PRIVATE);
		if (pp != null && pp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(pp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Common start of the action and broadcast names; the extra keys use a different prefix.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.";
	}
	/**
	 * Lets other code choose the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * Writes the playlist to an app-private file, replacing any old content, and reports
	 * PLAYLIST_SAVED or an error broadcast; a null playlist or a null or empty filename fails at
	 * once with ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.state = PlaylistFileState.SAVING;
					DataOutputStream stream = null;
					try
					{
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistFile.write(stream);
						playlistFile.state = PlaylistFileState.SAVED;
					}
					catch (final IOException e)
					{
						playlistFile.state = PlaylistFileState.FAILED;
						// Rethrown so the outer catch sets ERROR_SAVING; the finally below still
						// closes the stream first.
						throw e;
					}
					finally
					{
						if (stream != null)
						{
							try
							{
								// A failure while flushing or closing also reaches the outer
								// catch, so data that never reached the file still counts as a
								// failed save. The stream is closed even when the flush fails.
								stream.flush();
							}
							catch (final IOException e)
							{
								throw e;
							}
							finally
							{
								stream.close();
							}
						}
					}
					// Reached only when write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * commit writes synchronously, so a status query made right after this call already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences pp = getSharedPreferences("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager", Context.MODE_PRIVATE);
		if (pp != null)
		{
			final SharedPreferences.Editor e = pp.edit();
			if (e != null)
			{
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	/**
	 * Sends the current status as the reason, so the failure status has to be set before this is
	 * called; filename and playlist ID are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * Each of these queries reads the preferences anew rather than the in-memory field.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	/**
	 * True while a job the manager started has not finished: the status is LOADING, EXPANDING or
	 * SAVING.
	 */
	static boolean hasStarted(final ContextWrapper contextWrapper)
	{
		return isLoadingOrExpanding(contextWrapper) || getStatus(contextWrapper) == PlaylistStatus.SAVING;
	}
	static boolean isSaved(final ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.SAVED;
	}
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Has to be set before any broadcast; IntentService calls onCreate before any intent
		// reaches onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy()
	{
		// A file still loading is marked STOPPED unless a save is in progress, and an expander
		// still calling the server or parsing the reply is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == PlaylistFileState.LOADING || playlistFile.state == PlaylistFileState.SAVING))
		{
			playlistFile.state = PlaylistFileState.STOPPED;
		}
		if (playlistExpander != null && (playlistExpander.state == PlaylistExpanderState.CALLING_SERVER || playlistExpander.state == PlaylistExpanderState.PARSING_RESPONSE))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is persisted first so status queries see it for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME");
				// A missing max age defaults to one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from onStartCommand can arrive during the load; any of the three
					// flags turns the outcome into CANCELLED_LOADING, even when a playlist was
					// read.
					if (!cancelRequested && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (null != playlist)
						{
							if (null != playlist)
							{
								final Intent i = new Intent();
								i.setAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							// PLAYLIST_NOT_LOADED carries the reason: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the file failed without throwing.
							final Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND starts from the playlist loaded or set earlier and fails with
				// ERROR_EXPANDING when there is none.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = sourcePlaylist.id;
					Playlist playlist = null;
					// Each array resource ID defaults to 0, which names no resource, so
					// getStringArray below throws if any of the four extras is missing.
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =intent.getIntExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (null != sourcePlaylist)
						{
							final Resources resources = getResources();
							if (null != resources) 
							{
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (null != playlistExpander)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.artist = sourcePlaylist.artist;
									playlistExpander.album = sourcePlaylist.album;
									playlistExpander.genre = sourcePlaylist.genre;
									playlistExpander.artwork = sourcePlaylist.artwork;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}
					// a cancel that arrives while expanding is caught by these checks
					if (this.playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (null != playlist)
						{
							// On success AudioService is told, the expanded playlist replaces
							// currentPlaylist, PLAYLIST_EXPANDED is sent, and only then the
							// optional save runs, moving the status on to SAVING and then SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (null != playlist)
							{
								final Intent i = new Intent();
								i.setAction("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app246764.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// CANCEL is acted on here, on the main thread, because onHandleIntent would see it only
		// after the running job and any queued ones; it raises the flag, stops the file and
		// expander, and asks the service to stop.
		if (intent != null && "com.mivorio.dev137436.app246764.Radio22798.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelRequested = true;
			if (playlistFile != null)
			{
				playlistFile.state = PlaylistFileState.STOPPED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// CANCEL intents are queued as well and reach an empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}

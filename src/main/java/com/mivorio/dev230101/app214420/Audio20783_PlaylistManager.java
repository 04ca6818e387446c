/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome with a local broadcast. LOAD reads a stored playlist and rejects it if it
 * is too old. EXPAND rebuilds the current playlist from four string-array resources and can chain
 * into a save. SAVE writes the current playlist to an app-private file. The static currentPlaylist
 * is shared with other classes and is replaced after a successful load or expand. Each step
 * records a PlaylistStatus in SharedPreferences through setStatus, and the static getStatus
 * helpers read it back. CANCEL is handled on the main thread by flagging and cancelling the
 * in-flight store or expander, and the worker checks for this after its long steps.
 */
package com.mivorio.dev230101.app214420;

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

public class Audio20783_PlaylistManager extends IntentService {
	// Intent command options
	private static final String ACTION_LOAD = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.action.CANCEL";

	// Intent extra data
	public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214420.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev230101.app214420.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app214420.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app214420.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app214420.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app214420.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app214420.PlaylistManager.extra.SAVE_AFTER_EXPANDING";		
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app214420.PlaylistManager.extra.PLAYLIST_ID";		

	public static final String EXTRA_STATUS = "com.mivorio.dev230101.app214420.PlaylistManager.extra.STATUS";		

	// Intent action broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.broadcast.ERROR";
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// Constants
	static public String getPrefix() 
	{
		// Common leading part of the action and broadcast names declared above.
		return "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager.";
	}
	
	private static final String PREFS = "com.mivorio.dev230101.app214420.Audio20783.PlaylistManager";
	private static final String PREFS_MANAGER_STATUS = "STATUS";

    /**
     * Static, so it outlives any single service instance and is shared through the accessors
     * below; onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    
    public Audio20783_PlaylistManager() {
        super("Audio20783_PlaylistManager");
    }
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and each side must see the other's writes.
     */
    private volatile Playlist.Store playlistStore = null;
    private volatile Playlist.Expander expander = null;
    
    /**
     * Set only by a CANCEL intent and never cleared here, so once it is set every later LOAD or
     * EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    
    /**
     * In-memory copy of the last status given to setStatus; the broadcasts read this field, while
     * other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio20783_PlaylistManager.currentPlaylist = playlist;
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A store still loading or saving is marked cancelled when the service goes away, except
    	// while the status is SAVING, which leaves a save in progress to finish.
    	if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.state == Playlist.Store.State.LOADING) || (playlistStore.state == Playlist.Store.State.SAVING))) {
    		playlistStore.state = Playlist.Store.State.CANCELLED;
    	}
    	if ((expander != null) && ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING))) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// CANCEL is acted on here, before the intent is queued, because onHandleIntent would only
    	// reach it after the running job returns; the intent still goes to super and is then
    	// ignored by onHandleIntent.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistStore != null) {
        		playlistStore.state = Playlist.Store.State.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maximum age is one day (24*60*60*1000 = 86,400,000 ms);
            	// createLoadIntent passes 0, which turns the age check off.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
            	if ((fileName == null) || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
            	}
            	else {
                	// Try to load playlist
            		Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                	// Exit if cancelled
                	if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
                    	return;
                	}

                	if (playlist != null) {
                		// Broadcast notification of load
                    	if (playlist != null) {
            				Intent broadcast = new Intent();
            				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            				broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	
            				// The loaded playlist becomes current before the broadcast goes out,
            				// so receivers calling getCurrentPlaylist see it.
            				currentPlaylist = playlist;

            				broadcast.putExtra(EXTRA_FILENAME, fileName);
            				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

            				broadcastManager.sendBroadcast(broadcast);
                    	}
                	}
                	else {
            			Intent broadcast = new Intent();
            			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	
            			// Tells receivers why the load failed, using the status that loadPlaylist
            			// set, such as NOT_FOUND, STALE or ERROR_LOADING.
            			broadcast.putExtra(EXTRA_STATUS, status.name());
            			broadcast.putExtra(EXTRA_FILENAME, fileName);

        				broadcastManager.sendBroadcast(broadcast);
                	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	String playlistId = null;
            	Playlist playlist = null;
            	Playlist expanded = null;

            	int filesArrayId = 0;
            	int titlesArrayId = 0;
            	int descsArrayId = 0;
            	int typesArrayId = 0;

            	String fileName = null;
            	boolean save = false;

            	if (playlist == null) {
                	// Expansion starts from the shared current playlist; without one there is
                	// nothing to expand, so the job fails at once.
                	playlist = getCurrentPlaylist();
        			if (playlist != null) {
        				filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  
        				titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);            				
        				descsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
        				typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 

        				fileName = intent.getStringExtra(EXTRA_FILENAME);
        				// Saving needs the flag and a file name that is not empty; a null name
        				// still passes this test and savePlaylist then rejects it with
        				// ERROR_SAVING.
        				save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        			}
        			else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, null);
                    	return;            				
        			}
            	}
            	
            	if (playlist != null) {
            		playlistId = playlist.playlistId;
            		
    				// Check to see if cancelled
    				if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.playlistId);
                    	return;
    				}
    				else {
            			// First unmarshal the resources
            			Resources res = getResources();
            			if (res != null) {
                    		// Kept in the field rather than a local so that onStartCommand and
                    		// onDestroy can cancel it while expand runs.
                    		expander = new Playlist.Expander(playlist.playlistId, playlist.title);
                    		if (expander != null) {
    	            			String[] files = res.getStringArray(filesArrayId);
    	            			String[] titles = res.getStringArray(titlesArrayId);
    	            			String[] descs = res.getStringArray(descsArrayId);
    	            			String[] types = res.getStringArray(typesArrayId);

    	            			// Copying position, repeat, shuffle and play order carries the
    	            			// playback state over to the expanded playlist.
    	            			expander.position = playlist.position;
    	            			expander.repeatMode = playlist.repeatMode;
    	            			expander.shuffleMode = playlist.shuffleMode;
    	            			expander.playOrder = playlist.playOrder;
    	            			
    	            			// The arrays go in a fixed order: files, titles, descriptions,
    	            			// track types.
    	            			expanded = expander.expand(files, titles, descs, types).getPlaylist();
                    		}
            			}
    				}
            	}

            	// See if cancelled
            	if ((expander != null) && (expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
            	}
            	
        		if (expanded != null) {
                	// Order on success is status, then the AudioService hook, the swap of the
                	// current playlist and the broadcast, then the optional save, which sends its
                	// own status and broadcast.
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	AudioService.onPlaylistExpanded(expanded);             		
                	
                	// Broadcast notification of expansion
                	if (expanded != null) {
        				Intent broadcast = new Intent();
        				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        				currentPlaylist = expanded;            				

        				broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
        				
        				broadcastManager.sendBroadcast(broadcast);
                	}

                	if (save) {
                		savePlaylist(expanded, fileName);
                	}
        		}
        		else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever playlist is current when this job runs, which may be null;
            	// savePlaylist turns a null playlist into ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so the stored playlist is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
			Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio20783_PlaylistManager.class); 
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadIntent.putExtra(EXTRA_MAX_AGE, 0l);
			return loadIntent;
    }
    
    /**
     * Returns the playlist or null, with the reason left in status: ERROR_LOADING for a failed
     * store or other I/O error, STALE or NOT_FOUND. A cancelled store leaves status as it was, and
     * the caller detects the cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;

    	playlistStore = new Playlist.Store();
		if (playlistStore != null) {

			try {
	    	    // now is sampled before the load, so the time spent reading does not count toward
	    	    // the age.
	    	    long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (playlistStore.isCancelled() || (playlistStore.state == Playlist.Store.State.FAILED)) {
					if (playlistStore.state == Playlist.Store.State.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
		        	return null;
				}
				else {
					long age = now - playlistStore.savedTime;
					// Accepts when the age check is off or 0 <= age <= max; e.g. a max of
					// 86,400,000 with a file saved 90,000,000 ms ago is stale, and a saved time
					// later than now (negative age) is rejected too.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = new Playlist(playlistStore, this);
						
                    	setStatus(PlaylistStatus.FRESH);
                    	// AudioService is told of the new playlist here, before onHandleIntent's
                    	// cancellation check and broadcast.
                    	AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
                    	return null;						
					}
				}
			} catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
    	if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
    	else {
        	setStatus(PlaylistStatus.SAVING);
    		// A new store built from the playlist replaces the field, so a cancel now targets this
    		// save rather than an earlier load.
    		playlistStore = new Playlist.Store(playlist);
    		
    		if (playlistStore == null) {
    			return;
    		}
    		else {
    			playlistStore.state = Playlist.Store.State.SAVING;
    		}

    		boolean saved = false;
			try {
				DataOutputStream out = null;
	    		try {
    				// MODE_PRIVATE replaces any existing file of that name in the app's private
    				// storage.
    				out = new DataOutputStream(
	    				new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));

	    			playlistStore.write(out);
	    			playlistStore.state = Playlist.Store.State.SAVED;
	    		} 
	    		catch (IOException e) {
	    			// The store is marked failed, and the exception is rethrown to the outer catch
	    			// so that saved stays false.
	    			playlistStore.state = Playlist.Store.State.FAILED;
	    			throw e;
	    		} 
	    		finally {
	    			if (out != null) {
	    				// flush is tried first and close runs even if flush throws; an exception
	    				// from either also skips saved = true.
	    				try {
	    					out.flush();
	    				} finally {
	    					out.close();
	    				}
	    			}
	    		}
    			saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (saved) {
            	setStatus(PlaylistStatus.SAVED);
            	
            	// Broadcast notification of successful saving
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			}
			else {
            	setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(fileName, null);
			}
    	}    		

    }
    
    /**
     * Reads this.status, so callers set the error status first; the file name and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);    	
    }
    
    /**
     * commit writes synchronously, so the persisted status is in place before any broadcast that
     * follows, and getStatus in other components agrees with it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;        
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREFS_MANAGER_STATUS, status.name());
        		editor.commit();
        	}
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(PREFS_MANAGER_STATUS)) {
        		// Only setStatus writes this key here, and it stores an enum name; valueOf throws
        		// IllegalArgumentException on any other string.
        		status = PlaylistStatus.valueOf(prefs.getString(PREFS_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
    	return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// EXPANDING counts as loading as well as LOADING itself.
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// EXPANDING also counts as saving, since an expand can end in a save.
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}

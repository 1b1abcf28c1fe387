/*
 * Android service that tracks audio downloads in a per-file map of cache items and hands each long
 * job to a separate service: FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater. Each job reports back through local broadcasts, which the four inner
 * receivers handle. The receivers update item status, rebroadcast the outcome under AudioCache
 * actions, and release the foreground notification once the last active download ends. Only one
 * load and one save are tracked at a time, through currentLoadFile and currentSaveFile. The static
 * caches map lets a map be handed over by name. Status changes stamp lastChangeTime and finished
 * saves stamp lastSaveTime, and comparing the two decides whether a save is needed.
 */
package com.braratra.iwanfals;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Passed as the size argument to every AudioCacheMap this service creates, and returned to
	 * other classes by getDefaultCacheSize.
	 */
	private static final int DefaultCacheSize = 1024;
	/**
	 * Static, so it outlives service instances and is shared with any class calling getCache. It
	 * stays null until the first registerCache call with a non-empty key creates it as a
	 * ConcurrentHashMap.
	 */
	static private Map<String,AudioCacheMap> caches = null;
	/*** Current cache key */
	String currentKey = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Both times are System.currentTimeMillis values and both start at 0, so a new service reports
	 * no unsaved changes until some item status changes.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Name of the save in flight, or empty. startSaver will not restart a save under the same name
	 * until a saver broadcast for that name clears it.
	 */
	private String currentSaveFile;
	/*** Key of the file currently being loaded */
	private String currentLoadFile;
	/*** Key of the pending file to load */
	private String pendingLoadFile = "";
	/*** Number of currently active downloads */
	private int activeCount;
	/**
	 * List of pending downloads.<br/>
	 * <br/>
	 * List of URLs that are being downloaded.
	 */
	private Set<String> pendingUrls;
	/**
	 * Registering a null map removes the key; a null or empty key is ignored. For example,
	 * registerCache("a", m) then registerCache("a", null) leaves no entry for "a".
	 */
	public static void registerCache(String key, AudioCacheMap map)
	{
		if(key != null && key.length() > 0)
		{
			if(caches == null)
				caches = new ConcurrentHashMap<>();
			if(caches != null)
			{
				if(map != null)
					caches.put(key, map);
				else
					caches.remove(key);
			}
		}
	}
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheControl.StatusListener listener;
	
	/**
	 * Callback to the result of the FileDeleteTask<br/>
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		final public void onDeleteResult(String key, String path, boolean success)
		{
			if(success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file, path));
			
		} // end of onDeleteResult()
	}; // end of deleteCallback
	/*** Current cache */
	AudioCacheMap currentCache = new AudioCacheMap(DefaultCacheSize,
			deleteCallback);
	static int getDefaultCacheSize()
	{
		return(DefaultCacheSize);
	}
	/*** Status listener for the cache */
	private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener()
	{
		@Override
		final public void onStatusChanged(String url, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Extra.STATUS, status.name());
			intent.putExtra(Extra.FILE, url);
			localBroadcastManager.sendBroadcast(intent);
			
			if(listener != null)
				listener.onStatusChanged(url, status);
		} // end of onStatusChanged()
	}; // end of statusListener
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Every download shares one notification id, so each call replaces the same foreground
	 * notification and only the counter tells how many downloads are running.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++activeCount;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Stores a flag under "notfound_" plus the URL in the private "AudioCacheService" preferences.
	 * apply writes it asynchronously. Nothing in this class reads the flag back.
	 */
	private static void markNotFound(Context context, String url)
	{
		if(url != null && url.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null)
				{
					edit.putBoolean("notfound_" + url, true);
					edit.apply();
				}
			}
		}
	}
	/**
	 * The intent carries only the filename, so the map is registered under that name in the static
	 * map before the saver starts. A request for the name already being saved is dropped until
	 * that save reports back.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if(filename != null && filename.length() > 0 && map != null &&
		   !filename.equals(currentSaveFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, map);
			intent.putExtra(Extra.FILENAME, filename);
			currentSaveFile = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}
	/**
	 * Returns null for a null or empty key and before any cache has been registered.
	 */
	public static AudioCacheMap getCache(String key)
	{
		AudioCacheMap result = null;
		if(key != null && key.length() > 0 && caches != null)
			result = caches.get(key);
		return(result);
	}
	
	/**
	 * Merge the current cache into a loaded cache and delete its file<br/>
	 * <br/>
	 * @param key Key to process<br/>
	 * @return Returns true if succeeded, false otherwise<br/>
	 */
	private boolean mergeAndDelete(String key)
	{
		boolean result = false;
		if(key != null && key.length() > 0 && !key.equals(currentKey))
		{
			AudioCacheMap cache = getCache(key);
			if(cache != null)
			{
				if(cache != null)
				{
					cache.deleteCallback = deleteCallback;
					cache.statusListener = statusListener;
					// Skipping the merge when both are the same object avoids merging a map into
					// itself.
					if(cache != currentCache && currentCache != null)
						cache.merge(currentCache);
					currentCache = cache;
					registerCache(currentKey, currentCache);
				} // cache != null
				// getFileStreamPath resolves the key inside the app's private files directory. The
				// delete runs in the background only if the file exists, and its result does not
				// change the return value.
				File file = getFileStreamPath(key);
				String path = file.getAbsolutePath();
				if(file.exists())
				{
					(new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
					{
						@Override
						final public void onResult(boolean success)
						{
							// The result of the deletion is ignored
						}
					})).execute(new String[]{path});
				}
				markNotFound(this, key);
				if(key != null && key.length() > 0 && caches != null)
					caches.remove(key);
				result = true;
			}
		}
		return(result);
	} // end of mergeAndDelete()
	/**
	 * Starts a save under currentKey only when a status change came after the last completed save.
	 */
	private void saveCurrentCache()
	{
		if(hasUnsavedChanges())
		{
			startSaver(currentKey, currentCache);
		}
	}
	
	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return(new ServiceBinder<>(this));
	}
	/**
	 * Notification channels are required from API 26, so the channel is created only there. It is
	 * set to low importance, hidden on the lock screen, and shows no badge, light or vibration.
	 * Each receiver is registered only if its field is still null, which prevents a second
	 * registration. Registering the saver and loader receivers also clears the matching in-flight
	 * name.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
			(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >=
		   Build.VERSION_CODES.O) // API 26 (Android Oreo)
		{
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID, getString(
							R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(
					channel);
		} // API 26
		// The NullMap sentinel is treated like a missing map and replaced with a fresh empty one.
		if(currentCache == null || currentCache == AudioCacheMap.NullMap)
			currentCache = new AudioCacheMap(DefaultCacheSize, deleteCallback);
		currentCache.statusListener = statusListener;
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.braratra.iwanfals.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.braratra.iwanfals.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.braratra.iwanfals.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.braratra.iwanfals.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.braratra.iwanfals.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		} // downloaderReceiver == null
		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.braratra.iwanfals.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.braratra.iwanfals.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.braratra.iwanfals.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				currentSaveFile = "";
			}
		} // saverReceiver == null
		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.braratra.iwanfals.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.braratra.iwanfals.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.braratra.iwanfals.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.braratra.iwanfals.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				currentLoadFile = "";
			}
		} // loaderReceiver == null
		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.braratra.iwanfals.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.braratra.iwanfals.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.braratra.iwanfals.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		} // updaterReceiver == null
	}
	
	/**
	 * Receivers are unregistered before saveCurrentCache, so a saver started here reports to no
	 * receiver in this instance. Detaching the callbacks stops the old map from calling back into
	 * a destroyed service. Afterwards currentCache is null, and the item accessors return their
	 * fallbacks.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			currentSaveFile = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			currentLoadFile = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if(currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	/**
	 * Saves the current map under the given key even when it differs from currentKey; only
	 * startSaver's guards apply.
	 */
	final void saveCache(String key)
	{
		startSaver(key, currentCache);
	}
	/**
	 * For example, a change at 5000 ms after a save at 4000 ms gives true; a later save at 6000 ms
	 * makes it false.
	 */
	private boolean hasUnsavedChanges()
	{
		return(lastChangeTime > lastSaveTime);
	}
	/**
	 * Dispatches on the intent action. START_NOT_STICKY asks the system not to recreate the
	 * service after it is killed while idle.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.braratra.iwanfals.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.braratra.iwanfals.AudioCache.action.SAVE_CACHE"))
		{
			String file = intent.getStringExtra(Extra.FILENAME);
			if(file == null || file.length() == 0)
				if(currentKey != null && currentKey.length() > 0)
					file = currentKey;
			// Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
			// lastChangeTime is later than lastSaveTime.
			if(!intent.getBooleanExtra(Extra.ONLY_IF_CHANGED, false) ||
			   hasUnsavedChanges())
				saveCache(file);
		}
		else if(action.equals("com.braratra.iwanfals.AudioCache.action.LOAD_CACHE"))
		{
			String file = intent.getStringExtra(Extra.FILENAME);
			if(file == null || file.length() == 0)
				if(currentKey != null && currentKey.length() > 0)
					file = currentKey;
			loadCache(file);
		}
		else if(action.equals("com.braratra.iwanfals.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.braratra.iwanfals.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra(Extra.FROM_URI);
			download(url, intent.getBooleanExtra(Extra.OVERWRITE, false),
				intent.getBooleanExtra(Extra.AUTOPLAY, false),
				intent.getParcelableExtra(
					Extra.AUTOPLAY_INTENT));
		}
		else if(action.equals("com.braratra.iwanfals.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra(Extra.FROM_URI);
			deleteItem(url);
		}
		// SAVE_CACHE and LOAD_CACHE fall back to currentKey when no filename is given; DOWNLOAD
		// passes the OVERWRITE and AUTOPLAY flags and the optional PendingIntent to download.
		return Service.START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	/**
	 * The broadcast helpers below all add CATEGORY_DEFAULT, matching the filters this service
	 * registers. They differ only in action and extras: cancelled puts the URL under FILENAME, and
	 * broadcastError sends an empty FILE.
	 */
	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastCancelled(String url)
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, url);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastErrorMessage(String url, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.ERROR_MESSAGE, message);
		intent.putExtra(Extra.FILE, url);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FROM_URI, url);
		intent.putExtra(Extra.TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloaded(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FROM_URI, url);
		intent.putExtra(Extra.TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FROM_URI, url);
		intent.putExtra(Extra.TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloading(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.braratra.iwanfals.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FROM_URI, url);
		intent.putExtra(Extra.TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * False for a null URL or when no downloads are pending.
	 */
	boolean isPending(String url)
	{
		return(pendingUrls != null && url != null &&
			   pendingUrls.contains(url));
	}
	
	/**
	 * Returning true asks Android to call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	/**
	 * Being a set, a URL reported twice (once from download and again on DOWNLOADING) is held only
	 * once.
	 */
	private void addPendingUrl(String url)
	{
		if(pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}
	/**
	 * If nothing is registered under file, a fresh empty map becomes current at once, without
	 * merging, and a load is started. When that load's LOADED broadcast arrives, currentKey
	 * matches, so the loader receiver calls back here with mergeCurrent true and adopts whatever
	 * map is registered then. currentKey changes last, in both branches.
	 */
	final void switchCache(String file, boolean mergeCurrent)
	{
		AudioCacheMap cache = getCache(file);
		if(cache == null)
		{
			currentCache = new AudioCacheMap(DefaultCacheSize, deleteCallback);
			currentCache.statusListener = statusListener;
			registerCache(file, currentCache);
			loadCache(file);
		}
		else
		{
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusListener;
			if(mergeCurrent && currentCache != null && cache != currentCache)
				cache.merge(currentCache);
			currentCache = cache;
		}
		currentKey = file;
	}
	private void removePendingUrl(String url)
	{
		if(pendingUrls != null)
		{
			pendingUrls.remove(url);
			if(pendingUrls.isEmpty())
				pendingUrls = null;
		}
	}
	/**
	 * For example, "/music/a/b.mp3" gives "b.mp3", and "x\y.ogg" gives "y.ogg" only if the path
	 * has no '/'. A null path gives "".
	 */
	private static String getFileName(String path)
	{
		String result = path;
		if(result == null)
			result = "";
		else
		{
			int pos = result.lastIndexOf('/');
			if(pos < 0)
				pos = result.lastIndexOf('\\');
			if(pos >= 0)
				result = result.substring(pos + 1);
		}
		return(result);
	}
	/**
	 * Built once and reused, so progress updates change the same builder that the foreground
	 * notification was built from.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
			notificationBuilder = (new NotificationCompat.Builder(
			        getApplicationContext(), CHANNEL_ID))
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return(notificationBuilder);
	}
	/**
	 * For example, with two downloads running the count goes from 2 to 1 and the notification
	 * stays. Going from 1 to 0 saves the cache if it changed and removes the notification.
	 */
	private void onDownloadFinished()
	{
		--activeCount;
		if(activeCount <= 0)
		{
			activeCount = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}
	/**
	 * Intent extra keys shared by this service and the loader, saver, updater and downloader
	 * services it talks to.
	 */
	static class Extra
	{
		static final String ERROR_MESSAGE = "com.braratra.iwanfals.extra.ERROR_MESSAGE";
		static final String FILE = "com.braratra.iwanfals.extra.FILE";
		static final String STATUS = "com.braratra.iwanfals.extra.STATUS";
		static final String AUTOPLAY = "com.braratra.iwanfals.extra.AUTOPLAY";
		static final String AUTOPLAY_INTENT =
			"com.braratra.iwanfals.extra.AUTOPLAY_INTENT";
		static final String OVERWRITE = "com.braratra.iwanfals.extra.OVERWRITE";
		static final String ONLY_IF_CHANGED =
			"com.braratra.iwanfals.extra.ONLY_IF_CHANGED";
		static final String FROM_URI = "com.braratra.iwanfals.extra.FROM_URI";
		static final String TO_PATH = "com.braratra.iwanfals.extra.TO_PATH";
		static final String TIMESTAMP = "com.braratra.iwanfals.extra.TIMESTAMP";
		static final String ACCEPT_HEADER =
			"com.braratra.iwanfals.extra.ACCEPT_HEADER";
		static final String PROGRESS_BYTES =
			"com.braratra.iwanfals.extra.PROGRESS_BYTES";
		static final String TOTAL_BYTES =
			"com.braratra.iwanfals.extra.TOTAL_BYTES";
		static final String UNACCEPTABLE_MIME_TYPES =
			"com.braratra.iwanfals.extra.UNACCEPTABLE_MIME_TYPES";
		static final String FILENAME = "com.braratra.iwanfals.extra.FILENAME";
		static final String AUDIO_CACHE_FILENAME =
			"com.braratra.iwanfals.extra.AUDIO_CACHE_FILENAME";
		static final String KEY = "com.braratra.iwanfals.extra.KEY";
		static final String PATH = "com.braratra.iwanfals.extra.PATH";
		static final String MERGE_AND_DELETE =
			"com.braratra.iwanfals.extra.MERGE_AND_DELETE";
	} // end of Extra
	
	/**
	 * Used both when creating the channel and when building the notification, so the two must
	 * match.
	 */
	final static String CHANNEL_ID = "audio_cache";
	
	/**
	 * Reports a load only when it belongs to the key that is still current or is a merge request.
	 * Loads finished for a key the service has since switched away from are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.braratra.iwanfals.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra(Extra.FILENAME);
				if(file != null && file.length() > 0)
				{
					if(intent.getBooleanExtra(Extra.MERGE_AND_DELETE, false))
					{
						if(mergeAndDelete(file))
						{
							// A merged or switched-in map differs from what was last saved, so it
							// is stamped as changed.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					}
					else if(file.equals(currentKey))
					{
						switchCache(file, true);
						if(file.equals(pendingLoadFile))
							pendingLoadFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
						currentLoadFile = "";
					}
				}
			}
			else if("com.braratra.iwanfals.AudioCacheLoader.broadcast.CANCELLED".
					equals(action))
			{
				String file = intent.getStringExtra(Extra.FILENAME);
				if(file != null && file.equals(currentLoadFile))
				{
					broadcastCancelled(file);
					currentLoadFile = "";
				}
			}
			else if("com.braratra.iwanfals.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
					equals(action))
			{
				// A missing file for a merge request is recorded as not found without any
				// broadcast.
				String file = intent.getStringExtra(Extra.FILENAME);
				if(intent.getBooleanExtra(Extra.MERGE_AND_DELETE, false))
					markNotFound(AudioCacheService.this, file);
				else
				{
					if(file != null && file.equals(currentLoadFile))
					{
						broadcastError();
						currentLoadFile = "";
					}
				}
			}
			else if("com.braratra.iwanfals.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Errors on merge requests are ignored.
				String file = intent.getStringExtra(Extra.FILENAME);
				if(!intent.getBooleanExtra(Extra.MERGE_AND_DELETE, false))
				{
					if(file != null && file.equals(currentLoadFile))
					{
						broadcastError();
						currentLoadFile = "";
					}
				}
			}
		} // end of onReceive()
	}
	
	/**
	 * Each saver outcome counts only when it names the save in flight. All three outcomes clear
	 * that name and then start any load held in pendingLoadFile. Only SAVED stamps lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.braratra.iwanfals.AudioCacheSaver.broadcast.SAVED".
					equals(action))
			{
				String file = intent.getStringExtra(Extra.FILENAME);
				if(file != null && file.equals(currentSaveFile))
				{
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(file);
					currentSaveFile = "";
					if(pendingLoadFile != null &&
					   pendingLoadFile.length() > 0)
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if("com.braratra.iwanfals.AudioCacheSaver.broadcast.CANCELLED".
					equals(action))
			{
				String file = intent.getStringExtra(Extra.FILENAME);
				if(file != null && file.equals(currentSaveFile))
				{
					broadcastCancelled(file);
					currentSaveFile = "";
					if(pendingLoadFile != null &&
					   pendingLoadFile.length() > 0)
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else if("com.braratra.iwanfals.AudioCacheSaver.broadcast.ERROR".
					equals(action))
			{
				String file = intent.getStringExtra(Extra.FILENAME);
				if(file != null && file.equals(currentSaveFile))
				{
					broadcastError();
					currentSaveFile = "";
					if(pendingLoadFile != null &&
					   pendingLoadFile.length() > 0)
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		} // end of onReceive()
	} // end of AudioCacheSaverReceiver
	
	/**
	 * Handles results for downloads that the downloader receiver passed to AudioCacheUpdater
	 * because they belonged to another cache file. A pending URL also frees its foreground slot.
	 * SAVED fires the autoplay PendingIntent when requested and ignores it if it was already
	 * cancelled.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.braratra.iwanfals.AudioCacheUpdater.broadcast.SAVED".
					equals(action))
			{
				String key = intent.getStringExtra(Extra.KEY);
				if(key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(Extra.PATH);
					if(intent.getBooleanExtra(Extra.AUTOPLAY, false))
					{
						PendingIntent pending =
							intent.getParcelableExtra(
									Extra.AUTOPLAY_INTENT);
						if(pending != null)
						{
							try
							{
								pending.send();
							}
							catch(PendingIntent.CanceledException e) { }
						}
					}
					if(isPending(key))
					{
						removePendingUrl(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.braratra.iwanfals.AudioCacheUpdater.broadcast.CANCELLED".
					equals(action))
			{
				String key = intent.getStringExtra(Extra.KEY);
				if(key != null && key.length() > 0)
				{
					if(isPending(key))
					{
						removePendingUrl(key);
						onDownloadFinished();
					}
				}
			}
			else if("com.braratra.iwanfals.AudioCacheUpdater.broadcast.ERROR".
					equals(action))
			{
				String key = intent.getStringExtra(Extra.KEY);
				if(key != null && key.length() > 0)
				{
					if(isPending(key))
					{
						removePendingUrl(key);
						onDownloadFinished();
					}
				}
			}
		} // end of onReceive()
	} // end of AudioCacheUpdaterReceiver
	
	/**
	 * current is true when the download was started for the cache that is current now. Other
	 * broadcasts are still handled when the current map happens to contain the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename =
				intent.getStringExtra(Extra.AUDIO_CACHE_FILENAME);
			final boolean current = filename != null &&
			        filename.equals(currentKey);
			// A URL started elsewhere joins pendingUrls here, so its later result also lowers the
			// active count.
			if("com.braratra.iwanfals.FileDownloader.broadcast.DOWNLOADING".
					equals(action))
			{
				String url = intent.getStringExtra(Extra.FROM_URI);
				if(url != null && url.length() > 0)
				{
					if(current || currentCache.contains(url))
					{
						String path = intent.getStringExtra(Extra.TO_PATH);
						currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
						addPendingUrl(url);
						broadcastDownloading(url, path);
					}
				}
			}
			if("com.braratra.iwanfals.FileDownloader.broadcast.DOWNLOADED".
					equals(action))
			{
				String url = intent.getStringExtra(Extra.FROM_URI);
				if(url != null && url.length() > 0)
				{
					if(current || currentCache.contains(url))
					{
						String path = intent.getStringExtra(Extra.TO_PATH);
						currentCache.setSaved(url, true);
						currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
						if(intent.getBooleanExtra(Extra.AUTOPLAY, false))
						{
							PendingIntent pending =
								intent.getParcelableExtra(
									Extra.AUTOPLAY_INTENT);
							if(pending != null)
							{
								try
								{
									pending.send();
								}
								catch(PendingIntent.CanceledException e) { }
							}
						}
						// Computed before removePendingUrl, because after the removal isPending
						// would always be false.
						boolean pendingDecrement = current ||
							isPending(url);
						removePendingUrl(url);
						broadcastDownloaded(url, path);
						if(pendingDecrement)
							onDownloadFinished();
					}
					// A download for another cache file is passed to AudioCacheUpdater with all
					// original extras plus KEY and PATH. This requires a non-empty filename, URL
					// and path.
					if(!current)
					{
						String path =
							intent.getStringExtra(Extra.TO_PATH);
						if(filename != null && filename.length() > 0 &&
						   url != null && url.length() > 0 &&
						   path != null && path.length() > 0)
						{
							Intent commit = new Intent(
									"com.braratra.iwanfals.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if(intent != null)
								commit.putExtras(intent.getExtras());
							commit.putExtra(Extra.AUDIO_CACHE_FILENAME,
									filename);
							commit.putExtra(Extra.KEY, url);
							commit.putExtra(Extra.PATH, path);
							ContextCompat.startForegroundService(
									AudioCacheService.this,
									commit);
						}
					}
				}
			}
			else if("com.braratra.iwanfals.FileDownloader.broadcast.PROGRESS".
					equals(action))
			{
				String url = intent.getStringExtra(Extra.FROM_URI);
				if(url != null && url.length() > 0)
				{
					if(current || currentCache.contains(url))
					{
						// Byte counts arrive as longs and are cast to int for setProgress.
						long progress = intent.getLongExtra(
								Extra.PROGRESS_BYTES, 0),
						     total = intent.getLongExtra(
								     Extra.TOTAL_BYTES, 0);
						String to = intent.getStringExtra(Extra.TO_PATH);
						// Only the last path segment is shown as the notification text.
						if(to != null)
							to = getFileName(to);
						else
							to = "";
						Notification notification =
							AudioCacheService.this.getNotificationBuilder()
							    .setContentText(to).setProgress(
								    (int)total, (int)progress, false).build();
						// Reusing the foreground notification id updates that same notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.braratra.iwanfals.FileDownloader.broadcast.CANCELLED".
					equals(action))
			{
				String url = intent.getStringExtra(Extra.FROM_URI);
				if(url != null && url.length() > 0)
				{
					// The item is marked CANCELLED even when it was not pending, but the active
					// count only drops for current or pending downloads.
					if(current || currentCache.contains(url))
					{
						currentCache.setStatus(url, CacheItem.Status.CANCELLED);
						if(current || isPending(url))
						{
							removePendingUrl(url);
							onDownloadFinished();
						}
					}
				}
			}
			else if("com.braratra.iwanfals.FileDownloader.broadcast.ERROR".
					equals(action))
			{
				String url = intent.getStringExtra(Extra.FROM_URI);
				if(url != null && url.length() > 0)
				{
					if(current || currentCache.contains(url))
					{
						currentCache.setStatus(url, CacheItem.Status.ERROR);
						// A message from the downloader is sent in the FILE extra of the ERROR
						// broadcast; without one, broadcastError sends an empty FILE.
						String error = intent.getStringExtra(Extra.ERROR_MESSAGE);
						if(error != null && error.length() > 0)
						{
							Intent reply = new Intent();
							reply.setAction("com.braratra.iwanfals.AudioCache.broadcast.ERROR");
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							reply.putExtra(Extra.FILE, error);
							localBroadcastManager.sendBroadcast(reply);
						}
						else
							broadcastError();
						if(current || isPending(url))
						{
							removePendingUrl(url);
							onDownloadFinished();
						}
					}
				}
			}
		} // end of onReceive()
	} // end of FileDownloaderReceiver
	/**
	 * An empty name or the load already in flight is ignored. Recording currentLoadFile lets the
	 * loader receiver tell this load's outcome from stale ones.
	 */
	void loadCache(String file)
	{
		if(file != null && file.length() > 0 &&
		   !file.equals(currentLoadFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(Extra.FILENAME, file);
			currentLoadFile = file;
			startService(intent);
			if(file.equals(pendingLoadFile))
				pendingLoadFile = "";
		}
	}
	/**
	 * These item methods do nothing, or return a fallback, once onDestroy has cleared
	 * currentCache.
	 */
	public void setItemStatus(String url, CacheItem.Status status)
	{
		if(currentCache != null)
			currentCache.setStatus(url, status);
	}
	public void setItemSize(String url, int size)
	{
		if(currentCache != null)
			currentCache.setSize(url, size);
	}
	public void updateItem(String url, int size, CacheItem.Status status)
	{
		if(currentCache != null)
			currentCache.update(url, size, status);
	}
	public void setItemSaved(String url, boolean isSaved)
	{
		if(currentCache != null)
			currentCache.setSaved(url, isSaved);
	}
	/**
	 * Returns the shared default empty item when there is no current map.
	 */
	public CacheItem getItem(String url)
	{
		return currentCache != null
			? currentCache.getItem(url) : CacheItem.getDefaultEmptyItem();
	}
	/**
	 * True exactly when the current map contains the URL.
	 */
	public boolean isItemSaved(String url)
	{
		return currentCache != null &&
			currentCache.contains(url);
	}
	public boolean isCached(String url)
	{
		return currentCache != null &&
			currentCache.isCached(url);
	}
	/**
	 * Requires NetworkChecker to report the network available. Returns true whenever the URL is
	 * cached, before the background delete finishes; its result comes later as a DELETED or ERROR
	 * broadcast. If the file is already gone, the item is reset to unsaved and READY with no
	 * broadcast.
	 */
	public boolean deleteItem(String url)
	{
		boolean result = false;
		if(currentCache != null && url != null && url.length() > 0)
			if(NetworkChecker.isAvailable())
			{
				if(currentCache.isCached(url))
				{
					final String path = currentCache.getFilePath(url);
					if(path != null && path.length() > 0)
					{
						final String key = url;
						File file = new File(path);
						if(file.exists())
							(new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
							{
								@Override
								final public void onResult(boolean success)
								{
									if(success)
									{
										currentCache.setSaved(key, false);
										currentCache.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, path);
									}
									else
										broadcastErrorMessage(key,
											getString(R.string.unable_to_delete_file, path));
								}
							})).execute(new String[]{path});
						else
						{
							currentCache.setSaved(key, false);
							currentCache.setStatus(key, CacheItem.Status.READY);
						}
					} // path != null
					result = true;
				} // currentCache.isCached(url)
			} // NetworkChecker.isAvailable()
		return result;
	}
	public boolean downloadItem(String url)
	{
		return download(url, false, false, null);
	}
	/**
	 * Returns true at once for a URL already pending, without a second request. A download starts
	 * when overwrite is set, the URL is not cached, or its file is missing; it returns false when
	 * the network is unavailable or the URL is empty.
	 */
	public boolean download(String url, boolean overwrite, boolean autoplay,
			PendingIntent onComplete)
	{
		boolean result;
		if(isPending(url))
		{
			result = true;
		}
		else
		{
			result = false;
			if(currentCache != null && url != null &&
			   url.length() > 0)
				if(overwrite || !currentCache.isCached(url) ||
				   !(new File(currentCache.getFilePath(url))).exists())
				{
					if(NetworkChecker.isAvailable())
					{
						// QUEUED is set through the map, so statusListener stamps a change and
						// broadcasts it.
						currentCache.setStatus(url, CacheItem.Status.QUEUED);
						(new File(currentCache.getDirectory())).mkdirs();
						String path = currentCache.generatePath(url);
						currentCache.setPath(url, path);
						Intent intent = new Intent(
								this, FileDownloader.class);
						intent.putExtra(AudioCacheService.Extra.FROM_URI, url);
						intent.putExtra(AudioCacheService.Extra.TO_PATH,
								currentCache.getFilePath(url));
						intent.putExtra(AudioCacheService.Extra.ACCEPT_HEADER,
								"audio/*");
						intent.putExtra(AudioCacheService.Extra.AUTOPLAY, autoplay);
						// Tagging the request with currentKey lets FileDownloaderReceiver decide
						// later whether the result belongs to the current cache or must go to
						// AudioCacheUpdater.
						intent.putExtra(
								AudioCacheService.Extra.AUDIO_CACHE_FILENAME,
								currentKey);
						intent.putExtra(AudioCacheService.Extra.TIMESTAMP,
								System.currentTimeMillis());
						if(onComplete != null)
							intent.putExtra(
									AudioCacheService.Extra.AUTOPLAY_INTENT,
									onComplete);
						intent.putExtra(AudioCacheService.Extra.OVERWRITE, false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra(
								Extra.UNACCEPTABLE_MIME_TYPES,
								unacceptableMimeTypes);
						Notification notification = getNotificationBuilder()
							.setContentText("").build();
						// The notification is shown before the downloader starts, so the service
						// is in the foreground before any result can call onDownloadFinished.
						showForegroundNotification(notification);
						startService(intent);
						addPendingUrl(url);
						result = true;
					}
				}
				else
				{
					// Reached only when overwrite is false, the URL is cached and its file exists,
					// so no download starts and ALREADY_IN_CACHE is broadcast.
					String path = currentCache.getFilePath(url);
					if(new File(path).exists())
					{
						currentCache.setStatus(url, CacheItem.Status.READY);
						broadcastAlreadyInCache(url, path);
						result = true;
					}
				}
		} // !isPending(url)
		return result;
	}
	public String getCurrentCacheDir()
	{
		return(currentCache != null ? currentCache.getDirectory() : "");
	}
	public String getItemFilePath(String url)
	{
		return currentCache != null
			? currentCache.getFilePath(url) : "";
	}
	public String getItemTempPath(String url)
	{
		return currentCache != null
			? currentCache.getTempPath(url) : "";
	}
	/**
	 * Holds one listener; a new one replaces the old one, and null stops forwarding.
	 */
	public void setStatusListener(AudioCacheControl.StatusListener listener)
	{
		this.listener = listener;
	}
}

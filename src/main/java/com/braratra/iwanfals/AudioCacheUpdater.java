/*
 * Records a finished download in a cache that may not be loaded. It uses the registered map if
 * there is one, otherwise reads the file into a new map. It marks KEY at PATH as saved and
 * DOWNLOADED, then writes the map back to the file. The reply repeats all of the request's extras
 * under an action ending in the outcome.
 */
package com.braratra.iwanfals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.braratra.iwanfals.AudioCacheService.Extra;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Foreground IntentService for the SET_DOWNLOADED action: records KEY's download at PATH, saved
 * and DOWNLOADED, in the cache AUDIO_CACHE_FILENAME (the registered map, else its file, else a new
 * map) and writes that cache back to its file; broadcasts SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NotificationId = 2;
	/*** Set when the service is destroyed, so a running update is dropped */
	private volatile boolean cancelled;
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(NotificationId, AudioCacheSaver.buildNotification(this));
		String name = intent.getStringExtra(Extra.AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(Extra.KEY);
		String result = "SAVED";
		AudioCacheMap map = AudioCacheService.getCache(name);
		try
		{
			if(map == null)
			{
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try(InputStream in = openFileInput(name))
				{
					// Any read or parse error other than a missing file ends in ERROR before KEY
					// is touched.
					map.read(in);
				}
				catch(FileNotFoundException e)
				{
					// No file yet: the new map starts empty
				}
			}
			map.setPath(key, intent.getStringExtra(Extra.PATH));
			map.setSaved(key, true);
			// Status comes last, so a listener on a registered map sees path and saved already
			// set.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// Checked after the map is changed, so a registered map keeps the update even when the
			// file is not rewritten.
			if(cancelled)
				result = "CANCELLED";
			else
				try(OutputStream out = openFileOutput(name, MODE_PRIVATE))
				{
					map.write(out);
				}
		}
		catch(IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.braratra.iwanfals.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	} // end of onHandleIntent()
} // end of AudioCacheUpdater

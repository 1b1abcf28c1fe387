/*
 * Loads a saved cache on a worker thread, so the caller never blocks on file reading. Each request
 * checks the "notfound_" mark that AudioCacheSaver clears, then reads and parses the file into a
 * fresh map. It registers that map with the service unless cancelled, and answers with a local
 * broadcast whose action ends in the outcome. Requests are handled one at a time, in arrival
 * order.
 */
package com.braratra.iwanfals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.braratra.iwanfals.AudioCacheService.Extra;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the app's private file FILENAME into a new AudioCacheMap, registers it
 * with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND (missing, or marked not found by
 * the service), ERROR or CANCELLED, each with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService
{
	/*** Set when the service is destroyed, so a running load is dropped */
	private volatile boolean cancelled;
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		String name = intent.getStringExtra(Extra.FILENAME);
		String result = "LOADED";
		// A file already known to be missing is reported at once, without opening it.
		if(getSharedPreferences("AudioCacheService", MODE_PRIVATE)
				.getBoolean("notfound_" + name, false))
			result = "FILE_NOT_FOUND";
		else
		{
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			try(InputStream in = openFileInput(name))
			{
				map.read(in);
				// Checked only after the whole read, so a cancelled load still parses the file but
				// never registers the map.
				if(cancelled)
					result = "CANCELLED";
				else
					AudioCacheService.registerCache(name, map);
			}
			catch(FileNotFoundException e)
			{
				result = "FILE_NOT_FOUND";
			}
			catch(IOException e)
			{
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.braratra.iwanfals.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(Extra.FILENAME, name);
		// Echoed back so the receiver knows what was asked; it is false when the request lacked
		// it.
		reply.putExtra(Extra.MERGE_AND_DELETE,
				intent.getBooleanExtra(Extra.MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	} // end of onHandleIntent()
} // end of AudioCacheLoader

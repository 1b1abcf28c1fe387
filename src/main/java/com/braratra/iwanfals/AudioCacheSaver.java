/*
 * Saves a registered cache on a worker thread under a foreground notification. Each request writes
 * AudioCacheService.getCache(FILENAME) as JSON to the private file of that name. It then clears
 * the name's "notfound_" mark, so AudioCacheLoader will read the file again, and answers with a
 * local broadcast whose action ends in the outcome.
 */
package com.braratra.iwanfals;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.braratra.iwanfals.AudioCacheService.Extra;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground IntentService that writes AudioCacheService.getCache(FILENAME) to the app's private
 * file of that name and clears the name's "notfound_" mark; broadcasts
 * SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final int NotificationId = 1;
	/*** Set when the service is destroyed, so a running save is dropped */
	private volatile boolean cancelled;
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	/*** Notification shown while the cache services run in the foreground */
	static Notification buildNotification(Context context)
	{
		return(new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
			.setContentTitle(context.getString(R.string.app_name))
			.setSmallIcon(android.R.drawable.stat_notify_sync).build());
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
		// Started for each request and removed by stopForeground(true) once the reply is sent.
		startForeground(NotificationId, buildNotification(this));
		String name = intent.getStringExtra(Extra.FILENAME);
		String result = "SAVED";
		try
		{
			if(cancelled)
				result = "CANCELLED";
			else
			{
				try(OutputStream out = openFileOutput(name, MODE_PRIVATE))
				{
					AudioCacheService.getCache(name).write(out);
				}
				// Reached only after the write succeeded, so a failed save leaves the mark in
				// place. apply stores the change in the background.
				getSharedPreferences("AudioCacheService", MODE_PRIVATE).edit()
					.remove("notfound_" + name).apply();
			}
		}
		catch(IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.braratra.iwanfals.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(Extra.FILENAME, name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	} // end of onHandleIntent()
} // end of AudioCacheSaver

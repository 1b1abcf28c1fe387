/*
 * Downloads one file per request on a worker thread. It refuses an existing target unless
 * OVERWRITE is set, then sends DOWNLOADING and checks the HTTP code and content type. It streams
 * the body into the temporary file with throttled PROGRESS broadcasts, then deletes that file on
 * cancel or renames it onto TO_PATH. Any IOException deletes the temporary file and sends ERROR
 * with the exception text. Every broadcast copies all extras of the request.
 */
package com.braratra.iwanfals;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.braratra.iwanfals.AudioCacheService.Extra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService that fetches FROM_URI over HTTP into TO_PATH plus the temporary suffix and then
 * moves it to TO_PATH. Each step is reported by a local broadcast carrying the request's extras,
 * which AudioCacheService's FileDownloaderReceiver handles.
 */
public class FileDownloader extends IntentService
{
	/*** Set when the service is destroyed, so a running download stops */
	private volatile boolean cancelled;
	public FileDownloader()
	{
		super("FileDownloader");
	}
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
	private void broadcast(Intent reply)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
	private Intent reply(Intent request, String action)
	{
		Intent intent = new Intent("com.braratra.iwanfals.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return(intent);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		File to = new File(intent.getStringExtra(Extra.TO_PATH));
		File temp = new File(to.getPath() + AudioCacheMap.TEMP_SUFFIX);
		HttpURLConnection connection = null;
		try
		{
			// Checked before any network traffic; OVERWRITE defaults to false.
			if(to.exists() && !intent.getBooleanExtra(Extra.OVERWRITE, false))
				throw new IOException("File exists: " + to);
			broadcast(reply(intent, "DOWNLOADING"));
			connection = (HttpURLConnection)new URL(
					intent.getStringExtra(Extra.FROM_URI)).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(Extra.ACCEPT_HEADER));
			// Codes of 400 and above (client and server errors) end the download.
			int code = connection.getResponseCode();
			if(code >= 400)
				throw new IOException("HTTP " + code);
			String type = connection.getContentType();
			// Only the media type before any parameters is compared, lowercased: "Audio/MPEG;
			// charset=x" is looked up as "audio/mpeg". The list extra must be present whenever the
			// server names a type.
			if(type != null && intent.getStringArrayListExtra(Extra.UNACCEPTABLE_MIME_TYPES)
					.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + type);
			// getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
			// -1.
			long total = connection.getContentLength(), done = 0, last = 0;
			byte[] buffer = new byte[8192];
			try(InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp))
			{
				// Cancellation is checked before each read, so a stop takes effect within one 8 KB
				// buffer.
				for(int n; !cancelled && (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					done += n;
					// Progress is reported at most twice a second
					if(System.currentTimeMillis() - last >= 500)
					{
						// last starts at 0, so the first chunk always triggers a report.
						last = System.currentTimeMillis();
						broadcast(reply(intent, "PROGRESS").putExtra(Extra.PROGRESS_BYTES, done)
								.putExtra(Extra.TOTAL_BYTES, total));
					}
				}
			}
			if(cancelled)
			{
				// Only the partial file is removed; TO_PATH is never touched on cancel.
				temp.delete();
				broadcast(reply(intent, "CANCELLED"));
			}
			else if(temp.renameTo(to))
				broadcast(reply(intent, "DOWNLOADED"));
			else
				throw new IOException("Unable to move " + temp + " to " + to);
		}
		catch(IOException e)
		{
			temp.delete();
			broadcast(reply(intent, "ERROR").putExtra(Extra.ERROR_MESSAGE, e.toString()));
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
		}
	} // end of onHandleIntent()
} // end of FileDownloader

/*
 * Holds the audio cache in an access-ordered LinkedHashMap. Any get or put moves a url to the most
 * recent end, and removeEldestEntry trims the oldest item once the limit is passed. A trimmed
 * item's file is deleted by a FileDeleteTask, whose result reaches deleteCallback on the main
 * thread. Setters create missing items through item(), and status setters notify statusListener
 * while holding the map's lock. write and read give the items a JSON form that keeps their order.
 */
package com.braratra.iwanfals;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by url, at most `size` of them. Adding one more pushes out the least
 * recently used item, whose file is deleted and the outcome told to the DeleteCallback. Every
 * status change is told to the statusListener. Written and read as a JSON array.
 */
public class AudioCacheMap
{
	interface DeleteCallback
	{
		void onDeleteResult(String key, String path, boolean success);
	}
	/*** Suffix of the file a download in progress is written to */
	static final String TEMP_SUFFIX = ".part";
	/*** Shared placeholder map */
	static final AudioCacheMap NullMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
	DeleteCallback deleteCallback;
	AudioCacheControl.StatusListener statusListener;
	/**
	 * Access order (third constructor argument true) makes iteration run from least to most
	 * recently used. get and put change that order; containsKey does not.
	 */
	private final LinkedHashMap<String,CacheItem> items;
	
	AudioCacheMap(final int maxItems, DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
			{
				// Runs after each put. With maxItems 2 and items b then a (a touched last),
				// putting c gives size 3, so b is dropped.
				if(size() <= maxItems)
					return(false);
				final String key = eldest.getKey(), path = eldest.getValue().path;
				// An item with no path, or whose file is already gone, is dropped without a delete
				// task or a callback.
				if(path.length() > 0 && new File(path).exists())
					(new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
					{
						@Override
						public void onResult(boolean success)
						{
							// Read when the delete finishes, so whichever callback is set at that
							// moment is the one told.
							DeleteCallback callback = AudioCacheMap.this.deleteCallback;
							if(callback != null)
								callback.onDeleteResult(key, path, success);
						}
					})).execute(path);
				return(true);
			} // end of removeEldestEntry()
		};
	}
	/*** The url's item, created when missing */
	private CacheItem item(String url)
	{
		CacheItem item = items.get(url);
		if(item == null)
			items.put(url, item = CacheItem.getDefaultEmptyItem());
		return(item);
	}
	private void statusChanged(String url, CacheItem.Status status)
	{
		if(statusListener != null)
			statusListener.onStatusChanged(url, status);
	}
	public synchronized boolean contains(String url)
	{
		return(items.containsKey(url));
	}
	/*** Whether the url's item is saved */
	public synchronized boolean isCached(String url)
	{
		CacheItem item = items.get(url);
		return(item != null && item.saved);
	}
	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		// An unknown url gets a fresh default item that is not stored, so changing it changes
		// nothing in the map.
		return(item != null ? item : CacheItem.getDefaultEmptyItem());
	}
	public synchronized void setStatus(String url, CacheItem.Status status)
	{
		item(url).status = status;
		statusChanged(url, status);
	}
	public synchronized void setSaved(String url, boolean saved)
	{
		item(url).saved = saved;
	}
	public synchronized void setSize(String url, int size)
	{
		item(url).size = size;
	}
	public synchronized void update(String url, int size, CacheItem.Status status)
	{
		CacheItem item = item(url);
		item.size = size;
		item.status = status;
		// Both fields are set before the listener is told, so it never sees the new status with
		// the old size.
		statusChanged(url, status);
	}
	public synchronized void setPath(String url, String path)
	{
		item(url).path = path;
	}
	public synchronized String getFilePath(String url)
	{
		return(getItem(url).path);
	}
	/*** Where a download in progress of the url is written */
	public synchronized String getTempPath(String url)
	{
		// Example: an item at /a/song.mp3 downloads into /a/song.mp3.part.
		return(getFilePath(url) + TEMP_SUFFIX);
	}
	/*** The cache folder */
	public String getDirectory()
	{
		return(new File(Environment.getExternalStorageDirectory(), "iwanfals/audio").getAbsolutePath());
	}
	/*** A path in the cache folder, named from the url's last path segment, that no file holds yet */
	public String generatePath(String url)
	{
		String name = Uri.parse(url).getLastPathSegment();
		if(name == null || name.length() == 0)
			name = "audio";
		// Only a dot after the first character marks an extension: song.mp3 splits into song and
		// .mp3, while .mp3 has no extension.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Tries song.mp3, then song_1.mp3, song_2.mp3 and so on. A name is only checked free, not
		// reserved, so two calls made before either file exists return the same path.
		for(int i = 1; file.exists(); ++i)
			file = new File(getDirectory(), base + "_" + i + ext);
		return(file.getAbsolutePath());
	}
	/*** Takes in the other map's items that this one lacks */
	public void merge(AudioCacheMap other)
	{
		Map<String,CacheItem> copy;
		// The other map is copied under its own lock and then added under this one, so the two
		// locks are never held together.
		synchronized(other)
		{
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized(this)
		{
			for(Map.Entry<String,CacheItem> entry : copy.entrySet())
				if(!items.containsKey(entry.getKey()))
				{
					CacheItem item = entry.getValue();
					// A new CacheItem keeps the maps from sharing a mutable item. Added items can
					// push out this map's eldest ones, and the status listener is not told about
					// them.
					items.put(entry.getKey(), new CacheItem(item.path, item.size, item.saved, item.status));
				}
		}
	} // end of merge()
	/*** Writes the items, least recently used first, as a JSON array */
	public synchronized void write(OutputStream out) throws IOException
	{
		try
		{
			JSONArray array = new JSONArray();
			for(Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path)
					.put("size", item.size).put("saved", item.saved).put("status", item.status.name()));
			}
			out.write(array.toString().getBytes("UTF-8"));
			out.flush();
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
	} // end of write()
	/*** Adds the items read from a stream that write() wrote */
	public synchronized void read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for(int count; (count = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, count);
		try
		{
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for(int i = 0; i < array.length(); ++i)
			{
				JSONObject item = array.getJSONObject(i);
				// Items are put in array order, so the last written (most recent) item is most
				// recent again. Items beyond the limit push out the eldest as usual, deleting
				// their files.
				items.put(item.getString("url"), new CacheItem(item.getString("path"), item.getInt("size"),
					item.getBoolean("saved"), CacheItem.Status.valueOf(item.getString("status"))));
			}
		}
		catch(JSONException | IllegalArgumentException e)
		{
			// A JSON error or a status name unknown to valueOf both become IOException; items
			// added before the failure stay in the map.
			throw new IOException(e);
		}
	} // end of read()
} // end of AudioCacheMap

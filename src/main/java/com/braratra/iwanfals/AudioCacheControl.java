/*
 * Declares, by url, what a bound client may do with the cache: read and change an item's status,
 * size, saved flag and paths, start or delete downloads, and hear status changes.
 */
package com.braratra.iwanfals;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client (through ServiceBinder.getService()).
 */
public interface AudioCacheControl
{
	/**
	 * An AudioCacheMap calls its listener of this type from inside its synchronized setters, on
	 * the caller's thread.
	 */
	interface StatusListener
	{
		void onStatusChanged(String url, CacheItem.Status status);
	}
	CacheItem getItem(String url);
	boolean isCached(String url);
	boolean isItemSaved(String url);
	void setItemStatus(String url, CacheItem.Status status);
	void setItemSize(String url, int size);
	void updateItem(String url, int size, CacheItem.Status status);
	void setItemSaved(String url, boolean isSaved);
	String getItemFilePath(String url);
	String getItemTempPath(String url);
	String getCurrentCacheDir();
	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent onComplete);
	boolean downloadItem(String url);
	boolean deleteItem(String url);
	/*** The listener hears every status change of the current cache */
	void setStatusListener(StatusListener listener);
} // end of AudioCacheControl

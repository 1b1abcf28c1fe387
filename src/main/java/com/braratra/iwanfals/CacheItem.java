/*
 * A mutable record of one cached url; AudioCacheMap changes its package-private fields in place
 * under the map's lock.
 */
package com.braratra.iwanfals;

/**
 * One url's entry in the audio cache: its file path, size, whether it is saved, and its status.
 */
public class CacheItem
{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
	String path;
	int size;
	boolean saved;
	Status status;
	CacheItem(String path, int size, boolean saved, Status status)
	{
		this.path = path;
		this.size = size;
		this.saved = saved;
		this.status = status;
	}
	/*** The item of an unknown url */
	public static CacheItem getDefaultEmptyItem()
	{
		// A new object on each call, so no caller can alter a shared default.
		return(new CacheItem("", 0, false, Status.READY));
	}
} // end of CacheItem

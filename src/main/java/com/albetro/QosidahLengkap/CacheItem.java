/*
 * One record of the audio cache for a uri: a status, whether the file is pinned, and the
 * downloaded file's name, all starting empty.
 */
package com.albetro.QosidahLengkap;

/**
 * What the audio cache knows about one track, by its uri.
 */
public class CacheItem
{
	public enum Status
	{
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	public Status status = Status.NONE;
	public boolean pinned;						// The downloaded file is kept
	public String fileName;						// The downloaded file

	// A new item for a track the cache holds nothing about
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}

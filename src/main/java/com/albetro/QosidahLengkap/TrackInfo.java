/*
 * Immutable trio of tag strings; no field is checked for null.
 */
package com.albetro.QosidahLengkap;

/**
 * Tags read from an audio file or asset.
 */
public class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}

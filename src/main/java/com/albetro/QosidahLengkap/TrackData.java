/*
 * Immutable holder for one reading of a live stream's status, built with all seven values at once,
 * with one shared empty instance meaning that no data was read.
 */
package com.albetro.QosidahLengkap;

/**
 * Status of a live stream, as a SHOUTcast server's 7.html page gives it:
 * currentlisteners, streamstatus, peaklisteners, maxlisteners, uniquelisteners, bitrate, songtitle.
 */
public class TrackData
{
	// The one "no data" instance; callers compare with it by reference
	private static final TrackData EMPTY = new TrackData(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int online;					// streamstatus, not 0 = online
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String streamTitle;			// songtitle, never null

	public TrackData(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// The title is stored as given, so keeping it non-null is up to the caller.
		this.streamTitle = streamTitle;
	}

	/**
	 * Always the same object, so a result can be checked for no data with ==. Since no equals
	 * override is declared, equals is identity here too.
	 */
	public static TrackData empty()
	{
		return EMPTY;
	}

	public String getStreamTitle()
	{
		return streamTitle;
	}
}

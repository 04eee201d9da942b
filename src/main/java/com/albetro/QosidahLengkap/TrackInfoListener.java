/*
 * Callback through which a tag-reading task hands back its result.
 */
package com.albetro.QosidahLengkap;

/**
 * Receives the tags read by MetadataLoadTask or AssetMetadataLoadTask, on the main thread.
 * The TrackInfo is null when the file could not be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}

/*
 * An AsyncTask that opens a MediaMetadataRetriever on the first path passed to execute, reads
 * three tags in the background, and hands the result to the listener on the main thread. The
 * static helpers read and release a retriever independently of the task.
 */
package com.albetro.QosidahLengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year of a track, given its URL or file path, for a TrackInfoListener.
 * The listener gets null when the track cannot be read.
 */
public class MetadataLoadTask extends AsyncTask<String, Void, TrackInfo> implements AsyncTaskHandle
{
	private final TrackInfoListener listener;

	public MetadataLoadTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... paths)
	{
		String path = paths[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (path.startsWith("http://") || path.startsWith("https://"))
				retriever.setDataSource(path, new HashMap<String, String>());
			else
				retriever.setDataSource(path);
			return readTrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// Failures to open or read the source surface as runtime exceptions, so any of them
			// gives a null result rather than a crash.
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		listener.onTrackInfo(trackInfo);
	}

	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever)
	{
		// Each value is null when its tag is absent.
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			// Nothing is left to free.
		}
	}
}

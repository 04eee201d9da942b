package com.albetro.QosidahLengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset, given its file descriptor, for a
 * TrackInfoListener. The listener gets null when the asset cannot be read. The descriptor is
 * closed afterwards.
 */
public class AssetMetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements AsyncTaskHandle
{
	private final TrackInfoListener listener;

	public AssetMetadataLoadTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return MetadataLoadTask.readTrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			MetadataLoadTask.release(retriever);
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		listener.onTrackInfo(trackInfo);
	}
}

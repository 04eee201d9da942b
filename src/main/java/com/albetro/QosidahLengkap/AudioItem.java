/*
 * Holds one playlist track in final fields and passes it between components through a Parcel. The
 * Source enum tells AudioService how to open the track: an asset file by name, or a URL that is
 * either cached or streamed. Track identity rests only on the uri, so isSameTrack compares uri
 * strings, and the shared empty item with its null uri matches nothing.
 */
package com.albetro.QosidahLengkap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For an asset the uri is the file name within the playlist's folder;
 * otherwise it is a URL.
 */
public class AudioItem implements Parcelable
{
	// The kind of track, named by a word of the track-types array
	public enum Source
	{
		ASSET,
		URL,
		LIVE;

		public boolean isLive()
		{
			return (this == LIVE);
		}

		// Parses "asset", "url" or "live"
		static Source fromType(String type)
		{
			// Locale.US keeps the upper-casing stable on devices whose locale changes the letter
			// i, such as Turkish. A word outside the three names throws IllegalArgumentException.
			return valueOf(type.toUpperCase(Locale.US));
		}
	}

	// Stands for "nothing playing"; its null uri matches no track
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Source.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Source source;

	AudioItem(String uri, String title, String description, String artist, String album, String year, Source source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.source = source;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	static boolean isHttp(String uri)
	{
		return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	// A file bundled in the assets
	public boolean isAsset()
	{
		return (source == Source.ASSET);
	}

	// An http(s) item
	public boolean isRemote()
	{
		return isHttp(uri);
	}

	// A remote item may be downloaded into the cache (callers leave out live streams)
	public boolean isPlayable()
	{
		return isRemote();
	}

	// Both items are the same track (same uri); false when either is null
	public static boolean isSameTrack(AudioItem item1, AudioItem item2)
	{
		// Only item1's uri is checked for null. equals returns false on a null item2.uri, so two
		// items with null uris never count as the same track.
		return (item1 != null) && (item2 != null) && (item1.uri != null) && item1.uri.equals(item2.uri);
	}

	public boolean isSameTrack(AudioItem other)
	{
		return isSameTrack(this, other);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(uri);
		parcel.writeString(title);
		parcel.writeString(description);
		parcel.writeString(artist);
		parcel.writeString(album);
		parcel.writeString(year);
		// The source is written last, by enum name. The seven writes must stay in the same order
		// as the reads in createFromParcel.
		parcel.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel parcel)
		{
			// Java evaluates arguments left to right, so the reads come back in the written order.
			return new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
				parcel.readString(), parcel.readString(), Source.valueOf(parcel.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

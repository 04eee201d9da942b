/*
 * Handles a track-info lookup for one item: it drops the owner's progress dialog, refills the
 * track fields, then shows the track-info dialog.
 */
package com.albetro.QosidahLengkap;

final class AudioPlayerTrackInfoListenerB implements TrackInfoListener
{
	final Audio370018 owner;
	final AudioItem item;
	
	AudioPlayerTrackInfoListenerB(Audio370018 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio370018.PROGRESS_DIALOG);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year as empty strings.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfo();
		owner.showingTrackInfo = true;
		// The views are refreshed only after every field above is set.
		owner.refreshTrackInfoViews();
		owner.showDialog(Audio370018.AUDIO_INFO_DIALOG);
	}
}

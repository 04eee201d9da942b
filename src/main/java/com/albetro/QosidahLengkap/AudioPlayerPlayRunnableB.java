/*
 * Swaps the owner's progress dialog for the track-info dialog of one item, filled only from the
 * item's own title and description.
 */
package com.albetro.QosidahLengkap;

final class AudioPlayerPlayRunnableB implements Runnable
{
	final Audio370018 owner;
	final AudioItem item;
	
	AudioPlayerPlayRunnableB(Audio370018 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio370018.PROGRESS_DIALOG);
		owner.clearTrackInfo();
		// showDialog below fills the views from the fields set here, through onPrepareDialog.
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		// These fields get empty strings because this path has no fetched track data to put in
		// them.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio370018.AUDIO_INFO_DIALOG);
	}
}

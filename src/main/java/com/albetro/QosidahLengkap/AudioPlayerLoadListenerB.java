/*
 * Forwards the track data fetched for one audio item to its Audio370018 owner, and for some errors
 * keeps the returned page text there.
 */
package com.albetro.QosidahLengkap;

final class AudioPlayerLoadListenerB implements AudioCallbacks.Listener
{
	final Audio370018 owner;
	final AudioItem item;
	
	AudioPlayerLoadListenerB(Audio370018 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackData(TrackData trackData)
	{
		owner.onTrackInfoFetched(item, trackData);
	}
	
	// Keeps the error text for the codes -3 and -1
	@Override
	public final void onError(String badHtml, int httpResponseCode)
	{
		switch (httpResponseCode)
		{
			// Falls through, so both codes store the text; any other code leaves the owner's
			// lastBadHtml as it was.
			case AudioCallbacks.ERROR_HTTP_STATUS:
				
			case AudioCallbacks.ERROR_NOT_STATUS_PAGE:
				owner.lastBadHtml = badHtml;
				break;
			default:
				break;
		}
	}
}

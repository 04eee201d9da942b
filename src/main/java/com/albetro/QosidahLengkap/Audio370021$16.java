package com.albetro.QosidahLengkap;

/**
 * Passes track data for val$item to showTrackInfo. For error codes -3 and -1 it keeps the message
 * in lastBadHtml.
 */
final class Audio370021$16 implements AudioCallbacks.Listener {
    final Audio370021 audio;
	final AudioItem val$item;

	Audio370021$16(Audio370021 audio, AudioItem item) {
		this.audio = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        this.audio.onTrackInfoFetched(val$item, trackData);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other code leaves lastBadHtml unchanged.
        switch (code) {
	        case -3:
	        case -1:
	        	this.audio.lastBadHtml = message;
	        	break;
	        default:
	        	break;
        }

    }
}

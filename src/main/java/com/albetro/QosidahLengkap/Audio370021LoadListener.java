/*
 * The Audio370021 counterpart of Audio370020LoadListener, with the error codes written as bare
 * numbers.
 */
package com.albetro.QosidahLengkap;

/**
 * Passes track data for item to onTrackInfoFetched. For error codes -3 and -1 it keeps the
 * message in lastBadHtml.
 */
final class Audio370021LoadListener implements AudioCallbacks.Listener {
    final Audio370021 audio;
	final AudioItem item;

	Audio370021LoadListener(Audio370021 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        // This also runs after onError, and then it receives TrackData.empty().
        this.audio.onTrackInfoFetched(item, trackData);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other code leaves lastBadHtml unchanged.
        switch (code) {
	        // -3 is AudioCallbacks.ERROR_HTTP_STATUS and -1 is ERROR_NOT_STATUS_PAGE; -2, a failed
	        // connection, falls through to default.
	        case -3:
	        case -1:
	        	this.audio.lastBadHtml = message;
	        	break;
	        default:
	        	break;
        }

    }
}

/*
 * The Audio370021 counterpart of Audio370020PlayRunnable, with dialogs named by bare numbers:
 * dialog 3 is removed and dialog 2 is shown.
 */
package com.albetro.QosidahLengkap;

/**
 * Shows the same dialog as Audio370021TrackInfoListener, but only title and description are set.
 * Artist, album, year and shoutcast are empty.
 */
final class Audio370021PlayRunnable implements Runnable {
    final Audio370021 audio;
    final AudioItem item;

	Audio370021PlayRunnable(Audio370021 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
	    this.audio.clearTrackInfo();
	    // This refresh sees the cleared fields, since it runs before title and description are
	    // set; fillTrackInfo runs only after them.
	    this.audio.refreshTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
	    this.audio.fillTrackInfo();
        // The flag is set before showDialog, so it is already true when dialog 2 is requested.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

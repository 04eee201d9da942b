/*
 * Mirrors Audio370020TrackInfoListener for Audio370021: a finished lookup for one item becomes the
 * track-info dialog, with dialog ids written as bare numbers.
 */
package com.albetro.QosidahLengkap;

/**
 * Fills the track-info fields from item and the looked-up TrackInfo, then replaces dialog 3
 * with dialog 2.
 */
final class Audio370021TrackInfoListener implements TrackInfoListener {
    final Audio370021 audio;
    final AudioItem item;

    Audio370021TrackInfoListener(Audio370021 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
	    this.audio.clearTrackInfo();
        // The title always comes from the item, never from the lookup.
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank rather than left
        // over from an earlier item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always blank here, as the lookup supplies only artist, album and year.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
	    this.audio.fillTrackInfo();
        this.audio.showingTrackInfo = true;
	    // The views are refreshed after every field is set and fillTrackInfo has run, just before
	    // dialog 2 opens.
	    this.audio.refreshTrackInfoViews();
        this.audio.showDialog(2);
    }
}

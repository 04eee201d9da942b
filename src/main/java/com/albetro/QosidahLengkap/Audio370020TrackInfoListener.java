/*
 * Turns the result of a track-info lookup for one item into Audio370020's track-info dialog,
 * replacing the progress dialog. Title and description always come from the item; artist, album
 * and year come from the lookup.
 */
package com.albetro.QosidahLengkap;

final class Audio370020TrackInfoListener implements TrackInfoListener {

    final Audio370020 outer;

    final AudioItem item;

    Audio370020TrackInfoListener(final Audio370020 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo information) {
        outer.removeDialog(Audio370020.DIALOG_TRACK_INFO_PROGRESS);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null lookup result blanks artist, album and year, but the dialog still opens.
        if (information != null) {
            outer.trackInfoArtist = information.artist;
            outer.trackInfoAlbum = information.album;
            outer.trackInfoYear = information.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.fillTrackInfo();

        outer.showingTrackInfo = true;
        // The views are refreshed only after every field is set and fillTrackInfo has run, and
        // just before the dialog opens.
        outer.refreshTrackInfoViews();
        outer.showDialog(Audio370020.DIALOG_TRACK_INFO);
    }

}

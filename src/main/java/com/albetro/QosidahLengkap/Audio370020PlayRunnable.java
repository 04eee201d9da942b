/*
 * Opens Audio370020's track-info dialog for an item using only the item's own title and
 * description, with no looked-up artist, album or year.
 */
package com.albetro.QosidahLengkap;

final class Audio370020PlayRunnable implements Runnable {

    final Audio370020 outer;

    final AudioItem item;

    Audio370020PlayRunnable(final Audio370020 outer, final AudioItem item) { 
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio370020.DIALOG_TRACK_INFO_PROGRESS);

        // This refresh sees the cleared fields, because it runs before the new values are set;
        // fillTrackInfo runs only after all six fields below are assigned.
        outer.clearTrackInfo();
        outer.refreshTrackInfoViews();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.fillTrackInfo();

        outer.showingTrackInfo = true;
        outer.showDialog(Audio370020.DIALOG_TRACK_INFO);
    }

}

package com.albetro.QosidahLengkap;

final class Audio370020$17 implements TrackInfoListener {

    final Audio370020 outer;

    final AudioItem item;

    Audio370020$17(final Audio370020 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo information) {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;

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
        outer.refreshTrackInfoViews();
        outer.showDialog(2);
    }

}

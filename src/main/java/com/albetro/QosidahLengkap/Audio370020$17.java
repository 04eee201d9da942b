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

        Audio370020.access$5300(outer);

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

        Audio370020.access$5100(outer);

        outer.showingTrackInfo = true;
        Audio370020.access$5500(outer);
        outer.showDialog(2);
    }

}

package com.albetro.QosidahLengkap;

final class Audio370020$18 implements Runnable {

    final Audio370020 outer;

    final AudioItem item;

    Audio370020$18(final Audio370020 outer, final AudioItem item) { 
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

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
        outer.showDialog(2);
    }

}

package com.albetro.QosidahLengkap;

final class Audio370020LoadListener implements AudioCallbacks.Listener {

    final Audio370020 outer;

    final AudioItem item;

    Audio370020LoadListener(final Audio370020 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackData(final TrackData i) {
        outer.onTrackInfoFetched(item, i);
    }

    @Override
    public final void onError(final String html, final int reason) {
        // Only reasons -3 and -1 keep the html in lastBadHtml. Other errors leave it unchanged.
        if (reason == -3 || reason == -1)
            outer.lastBadHtml = html;
    }

}

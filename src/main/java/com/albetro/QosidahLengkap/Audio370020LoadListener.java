/*
 * Relays the outcome of one stream-statistics fetch to Audio370020: the result always goes to
 * onTrackInfoFetched, and some errors also record the failing URL in lastBadHtml.
 */
package com.albetro.QosidahLengkap;

final class Audio370020LoadListener implements AudioCallbacks.Listener {

    final Audio370020 outer;

    final AudioItem item;

    Audio370020LoadListener(final Audio370020 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackData(final TrackData trackData) {
        // This also runs after onError, and then it receives TrackData.empty(), so it is called on
        // success and failure alike.
        outer.onTrackInfoFetched(item, trackData);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the url in lastBadHtml. Other errors leave it unchanged.
        if (code == AudioCallbacks.ERROR_HTTP_STATUS || code == AudioCallbacks.ERROR_NOT_STATUS_PAGE)
            outer.lastBadHtml = url;
    }

}

/*
 * Forwards an HtmlLoadTask result for a track to Audio366353.loadTrackInfo. On an error it keeps
 * the raw HTML only for codes -3 and -1, and any other error is dropped with no call on the
 * activity.
 */
package com.vellelin.beta;

final class TrackInfoResultListener implements HtmlLoadTask.ResultListener {

    final Audio366353 activity;
    final AudioItem track;

    TrackInfoResultListener(Audio366353 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        activity.loadTrackInfo(track, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the raw HTML for these error codes.
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.lastBadHtml = html;
        }
    }

}

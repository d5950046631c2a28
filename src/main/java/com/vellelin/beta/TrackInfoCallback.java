/*
 * Takes fetched track metadata and copies it into the track-info fields of an Audio366353,
 * together with the track's own title and description. It then removes dialog 3 and shows dialog
 * 2.
 */
package com.vellelin.beta;

final class TrackInfoCallback implements InfoCallback {

    final Audio366353 activity;
    final AudioItem track;

    TrackInfoCallback(Audio366353 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onInfoReceived(TrackInfo metadata) {
        activity.removeDialog(3);
        activity.resetBlink();
        activity.trackInfoTitle = track.title;
        // A null metadata result still shows the dialog, with artist, album and year blank as in
        // ShowEmptyTrackInfoRunnable.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.showRefreshIcon();
        activity.showDialog(2);
    }

}

/*
 * Fills the track-info fields of an Audio366353 from the track alone, blanking artist, album, year
 * and shoutcast. It then removes dialog 3, resets the blink, shows the refresh icon and shows
 * dialog 2.
 */
package com.vellelin.beta;

final class ShowEmptyTrackInfoRunnable implements Runnable {

    final Audio366353 activity;
    final AudioItem track;

    ShowEmptyTrackInfoRunnable(Audio366353 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetBlink();
        activity.showRefreshIcon();
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.refreshPlaylistAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}

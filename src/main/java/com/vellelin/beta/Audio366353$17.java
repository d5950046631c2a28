/*
 * Fills the activity's track-info fields for one AudioItem when metadata arrives, removes dialog
 * 3, refreshes the playlist view and then shows dialog 2.
 */
package com.vellelin.beta;

final class Audio366353$17 implements InfoCallback {
   final Audio366353 activity;
   final AudioItem item;

   Audio366353$17(final Audio366353 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfoReceived(final TrackInfo trackMetadata) {
      this.activity.removeDialog(3);
      this.activity.resetBlink();
      this.activity.trackInfoTitle = this.item.title;
      // A null TrackInfo still opens the dialog; artist, album and year become empty strings
      // rather than keeping values from a previous track.
      if (trackMetadata != null) {
         this.activity.trackInfoArtist = trackMetadata.artist;
         this.activity.trackInfoAlbum = trackMetadata.album;
         this.activity.trackInfoYear = trackMetadata.year;
      }
      else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      // Cleared in both branches, so the shoutcast field never carries over from an earlier item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshPlaylistAdapter();
      this.activity.showingTrackInfo = true;
      this.activity.showRefreshIcon();
      this.activity.showDialog(2);
   }
}

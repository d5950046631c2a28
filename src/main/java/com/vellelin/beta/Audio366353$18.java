/*
 * Runnable that shows the track-info dialog for an AudioItem with only its title and description,
 * clearing the artist, album, year and shoutcast fields.
 */
package com.vellelin.beta;

final class Audio366353$18 implements Runnable {
   final Audio366353 activity;
   final AudioItem item;

   Audio366353$18(final Audio366353 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetBlink();
      // The end state matches the metadata callback given null metadata, except that the refresh
      // icon is shown before the fields are filled.
      this.activity.showRefreshIcon();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshPlaylistAdapter();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}

package com.vellelin.beta;

/**
 * Callback that shows the track-info dialog once an item's metadata arrives.
 */
final class Audio366423$17 implements InfoCallback {
   final Audio366353 this$0;
   final AudioItem val$item;

   Audio366423$17(final Audio366353 audio366423, final AudioItem val$item) {
      this.this$0 = audio366423;
      this.val$item = val$item;
   }

   @Override
   public final void onInfoReceived(final TrackInfo trackMetadata) {
      // Dialog 3 is removed before dialog 2 is shown with the new fields.
      this.this$0.removeDialog(3);
      this.this$0.resetBlink();
      this.this$0.trackInfoTitle = this.val$item.title;
      if (trackMetadata != null) {
         this.this$0.trackInfoArtist = trackMetadata.artist;
         this.this$0.trackInfoAlbum = trackMetadata.album;
         this.this$0.trackInfoYear = trackMetadata.year;
      }
      else {
         // Without metadata, artist, album and year are set to empty strings, so values from an
         // earlier item are not shown.
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshPlaylistAdapter();
      this.this$0.showingTrackInfo = true;
      this.this$0.showRefreshIcon();
      this.this$0.showDialog(2);
   }
}

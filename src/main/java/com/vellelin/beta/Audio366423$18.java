package com.vellelin.beta;

/**
 * Shows the track-info dialog with only the item's own title and description, clearing every other
 * field.
 */
final class Audio366423$18 implements Runnable {
   final Audio366353 this$0;
   final AudioItem val$item;

   Audio366423$18(final Audio366353 audio366423, final AudioItem val$item) {
      this.this$0 = audio366423;
      this.val$item = val$item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetBlink();
      this.this$0.showRefreshIcon();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshPlaylistAdapter();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}

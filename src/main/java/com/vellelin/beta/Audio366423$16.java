package com.vellelin.beta;

/**
 * Result listener for one item's HTML track-info load.
 */
final class Audio366423$16 implements HtmlLoadTask.ResultListener {
   final Audio366353 this$0;
   final AudioItem val$item;

   Audio366423$16(final Audio366353 audio366423, final AudioItem val$item) {
      this.this$0 = audio366423;
      this.val$item = val$item;
   }

   @Override
   public final void onResult(final TrackInfo trackInfo) {
      // Shows the loaded info for the item captured when the load started.
      this.this$0.loadTrackInfo(this.val$item, trackInfo);
   }

   @Override
   public final void onError(final String str, final int code) {
      // Only these failure codes keep the received text.
      switch (code) {
         // Other failure codes leave lastBadHtml unchanged.
         case -3:
         case -1: {
            this.this$0.lastBadHtml = str;
            break;
         }
      }
   }
}

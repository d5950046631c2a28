/*
 * Relays the outcome of an HtmlLoadTask for one AudioItem to the activity: a TrackInfo goes to
 * loadTrackInfo with the item, and a failure can only record the received HTML.
 */
package com.vellelin.beta;

final class Audio366353$16 implements HtmlLoadTask.ResultListener {
   final Audio366353 activity;
   final AudioItem item;

   Audio366353$16(final Audio366353 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(final TrackInfo trackInfo) {
      this.activity.loadTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(final String html, final int code) {
      // Only these failure codes keep the received text.
      switch (code) {
         case -3:
         case -1: {
            this.activity.lastBadHtml = html;
            break;
         }
      }
   }
}

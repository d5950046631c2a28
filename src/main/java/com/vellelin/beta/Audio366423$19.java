package com.vellelin.beta;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that the track info could not be fetched.
 */
final class Audio366423$19 implements Runnable {
   final Audio366353 this$0;

   Audio366423$19(final Audio366353 audio366423) {
      this.this$0 = audio366423;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The value 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}

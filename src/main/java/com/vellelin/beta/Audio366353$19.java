/*
 * Runnable that removes dialog 3 and tells the user, with a long toast, that track info could not
 * be fetched.
 */
package com.vellelin.beta;

import android.widget.Toast;

final class Audio366353$19 implements Runnable {
   final Audio366353 activity;

   Audio366353$19(final Audio366353 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

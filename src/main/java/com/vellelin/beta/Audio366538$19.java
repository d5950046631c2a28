/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.vellelin.beta;

import android.widget.Toast;

final class Audio366538$19
  implements Runnable
{
  final Audio366538 activity;

  Audio366538$19(Audio366538 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Removes dialog 3 on an Audio366353 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.vellelin.beta;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

    final Audio366353 activity;

    ShowTrackInfoErrorRunnable(Audio366353 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}

/*
 * Passes a loaded TrackInfo to the activity for this item; on codes -3 or -1 the HTML is kept in
 * lastBadHtml, and other codes are ignored.
 */
package com.vellelin.beta;

final class Audio366538$16
  implements HtmlLoadTask.ResultListener
{
  final Audio366538 activity;
  final AudioItem item;

  Audio366538$16(Audio366538 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo result)
  {
    this.activity.onTrackInfoLoaded(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}

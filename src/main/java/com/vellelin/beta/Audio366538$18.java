/*
 * Shows the same track dialog as the info callback but without fetched details: artist, album,
 * year and shoutcast are blanked, and the title and description come from the item.
 */
package com.vellelin.beta;

final class Audio366538$18
  implements Runnable
{
  final Audio366538 activity;
  final AudioItem item;

  Audio366538$18(Audio366538 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    this.activity.startRefreshAnimation();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updatePlaylistAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

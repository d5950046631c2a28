/*
 * Once track info arrives, closes dialog 3 and stops blinking, then fills the activity's track
 * fields from the item and the info, refreshes the playlist adapter and shows dialog 2.
 */
package com.vellelin.beta;

final class Audio366538$17
  implements InfoCallback
{
  final Audio366538 activity;
  final AudioItem item;

  Audio366538$17(Audio366538 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoReceived(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.stopBlink();
    this.activity.trackTitle = this.item.title;
    // A null info blanks artist, album and year, so values from an earlier track are not shown.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.updatePlaylistAdapter();
    this.activity.showingTrackInfo = true;
    this.activity.startRefreshAnimation();
    this.activity.showDialog(2);
  }
}

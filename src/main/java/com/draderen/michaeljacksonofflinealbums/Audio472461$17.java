package com.draderen.michaeljacksonofflinealbums;

/**
 * Track info callback that closes dialog 3 and fills the info fields before showing dialog 2.
 */
final class Audio472461$17
  implements TrackInfoCallback
{
  final Audio472461 audio;
  final AudioItem item;

  Audio472461$17(Audio472461 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.endTrackInfoRequest();
    this.audio.infoTitle = this.item.title;
    // With no track info the artist, album and year are blanked so values from an earlier item are
    // not shown.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    this.audio.pausePlayback();
    // Flag is set before showDialog so code reached during dialog creation sees it as shown.
    this.audio.infoDialogShown = true;
    this.audio.clearPauseStatus();
    this.audio.showDialog(2);
  }
}

package com.draderen.michaeljacksonofflinealbums;

/**
 * Fallback that shows the info dialog with only title and description, all other fields blanked.
 */
final class Audio472461$18
  implements Runnable
{
  final Audio472461 audio;
  final AudioItem item;

  Audio472461$18(Audio472461 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.endTrackInfoRequest();
    this.audio.clearPauseStatus();
    // Fields are filled before showDialog(2) so the dialog reads this item's values.
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    this.audio.pausePlayback();
    this.audio.infoDialogShown = true;
    this.audio.showDialog(2);
  }
}

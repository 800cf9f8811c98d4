package com.draderen.michaeljacksonofflinealbums;

/**
 * Track info callback that closes dialog 3 and fills the info fields before showing dialog 2.
 */
final class Audio472461$17
  implements TrackInfoCallback
{
  final Audio472461 this$0;
  final AudioItem val$item;

  Audio472461$17(Audio472461 paramAudio472461, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio472461;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio472461.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$item.title;
    // With no track info the artist, album and year are blanked so values from an earlier item are
    // not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio472461.access$5100(this.this$0);
    // Flag is set before showDialog so code reached during dialog creation sees it as shown.
    this.this$0.infoDialogShown = true;
    Audio472461.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}

package com.draderen.michaeljacksonofflinealbums;

/**
 * Fallback that shows the info dialog with only title and description, all other fields blanked.
 */
final class Audio472461$18
  implements Runnable
{
  final Audio472461 this$0;
  final AudioItem val$item;

  Audio472461$18(Audio472461 paramAudio472461, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio472461;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio472461.access$5300(this.this$0);
    Audio472461.access$5500(this.this$0);
    // Fields are filled before showDialog(2) so the dialog reads this item's values.
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    Audio472461.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    this.this$0.showDialog(2);
  }
}

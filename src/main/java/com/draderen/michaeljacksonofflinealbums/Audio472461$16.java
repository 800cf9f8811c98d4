package com.draderen.michaeljacksonofflinealbums;

/**
 * Dialog listener bound to one AudioItem; the result is forwarded to the outer class with that
 * item.
 */
final class Audio472461$16
  implements DialogCallbacks.ResultListener
{
  final Audio472461 this$0;
  final AudioItem val$item;

  Audio472461$16(Audio472461 paramAudio472461, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio472461;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(DialogResult paramDialogResult)
  {
    Audio472461.access$3300(this.this$0, this.val$item, paramDialogResult);
  }
  
  @Override
  public final void onObjectAction(String paramString, int paramInt)
  {
    // Only button codes -1 and -3 keep the typed text; any other code leaves inputText unchanged.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    this.this$0.inputText = paramString;
  }
}

package com.draderen.michaeljacksonofflinealbums;

/**
 * Dialog listener bound to one AudioItem; the result is forwarded to the outer class with that
 * item.
 */
final class Audio472461$16
  implements DialogCallbacks.ResultListener
{
  final Audio472461 audio;
  final AudioItem item;

  Audio472461$16(Audio472461 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(DialogResult result)
  {
    this.audio.onDialogResult(this.item, result);
  }
  
  @Override
  public final void onObjectAction(String text, int buttonId)
  {
    // Only button codes -1 and -3 keep the typed text; any other code leaves inputText unchanged.
    if ((buttonId != -3) && (buttonId != -1)) {
      return;
    }
    this.audio.inputText = text;
  }
}

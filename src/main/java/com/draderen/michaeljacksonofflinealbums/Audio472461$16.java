package com.draderen.michaeljacksonofflinealbums;

import android.content.DialogInterface;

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
    // Only the positive and neutral buttons keep the typed text; any other code leaves inputText
    // unchanged.
    if ((buttonId != DialogInterface.BUTTON_NEUTRAL) && (buttonId != DialogInterface.BUTTON_POSITIVE)) {
      return;
    }
    this.audio.inputText = text;
  }
}

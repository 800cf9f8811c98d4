package com.draderen.michaeljacksonofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio472461$19
  implements Runnable
{
  final Audio472461 this$0;

  Audio472461$19(Audio472461 paramAudio472461)
  {
    this.this$0 = paramAudio472461;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev640283.app695426;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio217310 audio;
  
  TrackInfoErrorRunnable( Audio217310 activity ) {
    audio = activity;
  }
  
  @Override
  public final void run() {
    audio.removeDialog( 3 );
    Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}

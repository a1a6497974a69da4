/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obbevik.taylorswift;

import android.widget.Toast;

final class Audio625800$19 implements Runnable {
   final Audio625800 owner;

   Audio625800$19(Audio625800 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is closed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

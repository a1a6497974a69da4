/*
 * Removes the metadata progress dialog, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.obbevik.taylorswift;

import android.widget.Toast;

final class Audio625767$19 implements Runnable {
	final Audio625767 outer;

	Audio625767$19(Audio625767 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio625767.DIALOG_GETTING_METADATA);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

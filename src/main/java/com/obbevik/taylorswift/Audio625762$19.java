/*
 * Closes the metadata progress dialog and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.obbevik.taylorswift;

import android.widget.Toast;

final class Audio625762$19 implements Runnable {
	final Audio625762 outer;

	Audio625762$19(Audio625762 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio625762.DIALOG_GET_METADATA);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

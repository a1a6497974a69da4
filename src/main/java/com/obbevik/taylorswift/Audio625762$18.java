/*
 * Shows the track info dialog without any lookup result: after closing the progress dialog and
 * clearing the task and item, only title and description come from the item, every other field is
 * blank, and the view starts at the top.
 */
package com.obbevik.taylorswift;

final class Audio625762$18 implements Runnable {
	final Audio625762 outer;
	final AudioItem item;

	Audio625762$18(Audio625762 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio625762.DIALOG_GET_METADATA);
		this.outer.infoTask = null;
		this.outer.trackInfoItem = null;
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio625762.DIALOG_TRACK_INFO);
	}
}

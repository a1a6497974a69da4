/*
 * Opens the track info dialog with no lookup data. It removes the progress dialog, clears
 * metadataTask and pendingItem, takes title and description from the item, blanks the other fields
 * and resets the scroll to the top.
 */
package com.obbevik.taylorswift;

final class Audio625767$18 implements Runnable {
	final Audio625767 outer;
	final AudioItem item;

	Audio625767$18(Audio625767 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio625767.DIALOG_GETTING_METADATA);
		this.outer.metadataTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio625767.DIALOG_TRACK_INFO);
	}
}

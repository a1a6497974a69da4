/*
 * Delivers the lookup result for one item. The metadata progress dialog is removed and
 * metadataTask and pendingItem are cleared. Artist, album and year come from the result or become
 * empty when it is null, shoutcast is blanked, and the track info dialog opens scrolled to the
 * top.
 */
package com.obbevik.taylorswift;

final class Audio625767$17 implements TrackInfoCallback {
	final Audio625767 outer;
	final AudioItem item;

	Audio625767$17(Audio625767 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(Audio625767.DIALOG_GETTING_METADATA);
		this.outer.metadataTask = null;
		this.outer.trackInfoTitle = this.item.title;

		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingItem = null;
		this.outer.showDialog(Audio625767.DIALOG_TRACK_INFO);
	}
}

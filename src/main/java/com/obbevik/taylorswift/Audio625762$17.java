/*
 * Receives the track metadata for one item. It closes the metadata progress dialog and clears the
 * pending task and item. It fills the info fields from the result, or blanks them when the result
 * is null, then opens the track info dialog scrolled to the top.
 */
package com.obbevik.taylorswift;

final class Audio625762$17 implements TrackInfoCallback {
	final Audio625762 outer;
	final AudioItem item;

	Audio625762$17(Audio625762 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(Audio625762.DIALOG_GET_METADATA);
		this.outer.infoTask = null;
		this.outer.infoTitle = this.item.title;

		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}

		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoItem = null;
		this.outer.showDialog(Audio625762.DIALOG_TRACK_INFO);
	}
}

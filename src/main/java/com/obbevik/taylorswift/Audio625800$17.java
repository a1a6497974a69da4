/*
 * Callback for a track-info lookup. It closes dialog 3 and clears the pending task, then fills the
 * owner's track-info fields from the result, or with empty strings when the result is null.
 * Finally it resets the scroll position and shows dialog 2.
 */
package com.obbevik.taylorswift;

final class Audio625800$17 implements TrackInfoCallback {
   final Audio625800 owner;
   final AudioItem item;

   Audio625800$17(Audio625800 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with only the item's own title and description.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingTrackInfoItem = null;
      this.owner.showDialog(2);
   }
}

/*
 * Runnable that closes dialog 3 and clears the pending task and item. It then shows the track-info
 * dialog with only the item's title and description, leaving artist, album, year and the shoutcast
 * field empty.
 */
package com.obbevik.taylorswift;

final class Audio625800$18 implements Runnable {
   final Audio625800 owner;
   final AudioItem item;

   Audio625800$18(Audio625800 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.pendingTrackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}

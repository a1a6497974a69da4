package com.obbevik.taylorswift;

final class Audio625800$16 implements StreamInfoTask.ItemCallback {
   final Audio625800 owner;
   final AudioItem item;

   Audio625800$16(Audio625800 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(ItemResult result) {
      owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 store the html in lastBadHtml; every other error code is ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.owner.lastBadHtml = html;
      default:
      }
   }
}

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
   public final void onError(String uri, int errorCode) {
      // Only codes -3 and -1 store the URI in lastFailedStreamUri; every other error code is
      // ignored.
      switch(errorCode) {
      case -3:
      case ERROR_LOOKUP_FAILED:
         this.owner.lastFailedStreamUri = uri;
      default:
      }
   }
}

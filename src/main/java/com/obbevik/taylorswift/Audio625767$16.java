package com.obbevik.taylorswift;

/**
 * Passes a stream lookup's result for this item on to the activity.
 */
final class Audio625767$16 implements StreamInfoTask.ItemCallback {
	final Audio625767 outer;
	final AudioItem item;

	Audio625767$16(Audio625767 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the URI in lastFailedStreamUri. Other errors are dropped.
		if ((code == -3) || (code == ERROR_LOOKUP_FAILED))
			this.outer.lastFailedStreamUri = uri;
	}
}

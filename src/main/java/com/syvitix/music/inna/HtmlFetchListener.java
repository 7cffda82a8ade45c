package com.syvitix.music.inna;

/**
 * Forwards fetched metadata for one item to the activity.
 */
final class HtmlFetchListener implements HtmlFetcher.Listener {
	final Audio533287 audio;

	final AudioItem item;

	HtmlFetchListener(final Audio533287 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(final TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String url, final int exceptionCode) {
		// Keep the failed URL only for these error codes
		switch (exceptionCode) {
			case HtmlFetcher.ERROR_URL:
			case HtmlFetcher.ERROR_IO:
				// Other codes leave the previous value.
				audio.lastFailedUrl = url;
				break;
		}
	}
}

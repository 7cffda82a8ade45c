/*
 * Shows fetched track details. It removes dialog 3 and hides progress, then fills the activity's
 * fields from the item's title and description and the result's artist, album and year, using
 * empty strings when the result is null. Finally it refreshes the views and opens dialog 2.
 */
package com.syvitix.music.inna;

final class TrackMetadataListener implements TrackDetailsCallback {
	final Audio533287 audio;

	final AudioItem item;

	TrackMetadataListener(final Audio533287 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(final TrackDetails result) {
		// Switch the progress dialog over
		audio.removeDialog(3);
		audio.hideProgress();

		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Refresh the views
		audio.refreshTrackInfoViews();

		// And show it
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

/*
 * Shows track info built only from the AudioItem. It removes dialog 3 and hides progress, resets
 * the activity's track fields, takes the item's title and description, blanks artist, album, year
 * and shoutcast, refreshes the views and opens dialog 2.
 */
package com.syvitix.music.inna;

final class TrackInfoRunnable implements Runnable {
	final Audio533287 audio;

	final AudioItem item;

	TrackInfoRunnable(final Audio533287 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Switch the progress dialog over
		audio.removeDialog(3);
		audio.hideProgress();

		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Refresh the views
		audio.refreshTrackInfoViews();

		// And show it
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

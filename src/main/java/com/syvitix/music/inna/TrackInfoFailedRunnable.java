/*
 * Runs when track info can't be fetched: it removes dialog 3 on the Audio533287 activity and shows
 * a long toast saying so.
 */
package com.syvitix.music.inna;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio533287 audio;

	TrackInfoFailedRunnable(final Audio533287 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismiss the progress dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

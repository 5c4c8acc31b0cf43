// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.sdk.jni;

public class MovieTextureStatus {

	private boolean playing;

	MovieTextureStatus(boolean playing) {
		this.playing = playing;
	}

	public boolean isPlaying() {
		return playing;
	}

	/** Position in the movie; no frames run here, so 0. */
	public long getCurrentPosition() {
		return 0;
	}
}

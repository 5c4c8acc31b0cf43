// A plain stand-in for the Metaio AR SDK (camera, tracking and rendering engine) that lets the app run.
package com.metaio.sdk.jni;

import java.io.File;

/** Keeps its movie, coordinate system and playing state; a failed movie load changes nothing. */
public class IGeometry {

	private String moviePath;
	private int coordinateSystemID = 1;
	private boolean playing;

	public boolean setMovieTexture(String path) {
		if (!new File(path).isFile()) {
			return false;
		}
		moviePath = path;
		playing = false;
		return true;
	}

	public String getMovieTexturePath() {
		return moviePath;
	}

	public void startMovieTexture(boolean loop) {
		playing = true;
	}

	public MovieTextureStatus getMovieTextureStatus() {
		return new MovieTextureStatus(playing);
	}

	public void setCoordinateSystemID(int id) {
		coordinateSystemID = id;
	}

	public int getCoordinateSystemID() {
		return coordinateSystemID;
	}

	/**
	 * Ignores the scale, unlike Metaio, which resizes the geometry.
	 */
	public void setScale(Vector3d scale) {
	}
}

package com.evrorex.procamera;

import android.hardware.Camera;

/**
 * Queries of the camera's capabilities for ProCamera's controls.
 */
public class CameraFunctions {

	/**
	 * The camera's "iso-values", upper-cased and split on commas: "auto,100,200" gives
	 * {"AUTO","100","200"}. Returns null when the camera reports none.
	 */
	public static String[] getISOmodes(Camera camera, Camera.Parameters parameters) {
		String buffer = parameters.get("iso-values");
		if (buffer == null) return null;
		return buffer.toUpperCase().split(",");
	}
}

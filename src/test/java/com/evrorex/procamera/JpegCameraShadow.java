// Test stand-in for the device's camera sensor (see the README).
package com.evrorex.procamera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test stand-in for the camera's sensor: takePicture hands the JPEG callback the test's picture
 * (Robolectric's camera hands over an empty array).
 */
@Implements(Camera.class)
public class JpegCameraShadow extends ShadowCamera {
	static byte[] jpeg = new byte[0];

	@RealObject private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpegCallback) {
		jpegCallback.onPictureTaken(jpeg, camera);
	}
}

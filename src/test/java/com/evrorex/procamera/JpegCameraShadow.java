// Test stand-in for the device's camera sensor (see the README).
package com.evrorex.procamera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test stand-in for the camera's sensor: takePicture hands the JPEG callback the test's picture
 * (Robolectric's camera hands over an empty array), or holds it while the test keeps the capture
 * going; open fails while another app is said to hold the camera.
 */
@Implements(Camera.class)
public class JpegCameraShadow extends ShadowCamera {
	static byte[] jpeg = new byte[0];
	static boolean held;
	static boolean busy;
	static int taken;

	@RealObject private Camera camera;

	@Implementation
	protected static Camera open(int cameraId) {
		if (busy) throw new RuntimeException("Fail to connect to camera service");
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpegCallback) {
		taken++;
		if (!held) jpegCallback.onPictureTaken(jpeg, camera);
	}
}

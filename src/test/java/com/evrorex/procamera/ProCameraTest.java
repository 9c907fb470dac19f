package com.evrorex.procamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, each through ProCamera as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LiveSurfaceShadow.class, JpegCameraShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProCameraTest {
	Application app;
	Camera.Parameters params;
	ActivityController<ProCamera> controller;
	ProCamera activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Robolectric keeps the app's statics between tests.
		ProCamera.gCamera = null;
		ProCamera.SettingsPermission = true;
		ProCamera.LocationPermission = true;
		ProCamera.gMaxResolution = 0;
		ProCamera.mCameraResListMode = 0;
		ProCamera.gISOoverride = false;
		ProCamera.gISOmode = 0;
		ProCamera.gRotation = 0;
		ProCamera.gRotation_offset = 0;
		ProCamera.deNoiseMode = false;
		ProCamera.gFocusZoomEnabled = false;
		ProCamera.gFocusLocChanged = false;
		ProCamera.gLocation = null;
		ProCamera.fileWriterActive = false;
		GeoLocation.bestResult = null;
		GeoLocation.bestAccuracy = Float.MAX_VALUE;
		GeoLocation.bestTime = 0;

		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		params = camera.getParameters();
		params.set("picture-size-values", "4000x3000,1920x1080,640x480");
		params.set("iso-values", "auto,100,200,400");
		camera.release();
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
	}

	void grantAll() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Launches ProCamera and gives its preview a surface, as the window does on a device. */
	void launch() {
		controller = Robolectric.buildActivity(ProCamera.class).setup();
		activity = controller.get();
		surfaceChanged();
	}

	void surfaceChanged() {
		ShadowSurfaceView sv = Shadow.extract(activity.findViewById(R.id.previewWindow));
		sv.getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);
	}

	View preview() {
		return ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(2);
	}

	Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(ProCamera.mScreenWidth, ProCamera.mScreenHeight,
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	String text(int id) {
		CharSequence text = ((TextView) activity.findViewById(id)).getText();
		return text == null ? null : text.toString();
	}

	ShadowCamera camera() {
		return Shadow.extract(ProCamera.gCamera);
	}

	@Test
	public void launchOpensTheCameraAndStartsThePreview() {
		grantAll();
		launch();
		Bitmap frame = draw(preview());

		assertNotNull(ProCamera.gCamera);
		assertTrue(camera().isPreviewing());
		assertNotNull(ReflectionHelpers.getField(camera(), "previewCallback"));
		Camera.Parameters p = ProCamera.gCamera.getParameters();
		assertEquals(4000, p.getPictureSize().width);
		assertEquals(3000, p.getPictureSize().height);
		assertEquals(100, p.getJpegQuality());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, p.getFocusMode());
		assertEquals("denoise-off", p.get("denoise"));
		assertEquals("Auto", text(R.id.text_Focus));
		assertEquals("Auto", text(R.id.text_ISO));
		assertEquals("NR off", text(R.id.textDeNoise));
		assertEquals("12M", text(R.id.text_Resolution));
		// a grid line at a third of the width, the green exposure marker at the scale's centre
		assertTrue(Color.alpha(frame.getPixel(ProCamera.mScreenWidth / 3, 100)) > 0);
		assertEquals(Color.GREEN, frame.getPixel(ProCamera.mScreenWidth / 2, ProCamera.mScreenHeight - 18));
	}

	@Test
	public void firstLaunchWithoutWriteSettingsOpensThatScreenAndCloses() {
		grantAll();
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		// Android skips onStart and onResume of an activity that finishes in onCreate.
		activity = Robolectric.buildActivity(ProCamera.class).create().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
		assertEquals("package:com.evrorex.procamera", next.getDataString());
		assertTrue(activity.isFinishing());
		assertNull(ProCamera.gCamera);
	}

	@Test
	public void firstLaunchWithoutCameraPermissionAsksAndOpensOnceGranted() {
		controller = Robolectric.buildActivity(ProCamera.class).setup();
		activity = controller.get();
		surfaceChanged();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);
		assertNull(ProCamera.gCamera);
		controller.pause();

		grantAll();
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		surfaceChanged();
		draw(preview());
		assertTrue(camera().isPreviewing());
		assertEquals("Auto", text(R.id.text_Focus));
		assertEquals("NR off", text(R.id.textDeNoise));
		assertEquals("12M", text(R.id.text_Resolution));
	}
}

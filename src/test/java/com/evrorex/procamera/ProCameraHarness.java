/*
 * Base for the activity tests. setUp resets ProCamera's and GeoLocation's static state and
 * prepares a back-facing fake camera whose parameters tests may edit before launching. The helpers
 * launch the activity, press buttons, feed sensor events and locations, shoot a picture, and read
 * back views, pixels, settings and the saved file. Tests usually call grantAll, make optional
 * parameter changes, then call launch; camera() and previewSize() read ProCamera.gCamera, so they
 * need the camera that launch opens.
 */
package com.evrorex.procamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Launches ProCamera as the launcher does, with Robolectric's camera, sensors and location, and
 * reads back what the user gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LiveSurfaceShadow.class, JpegCameraShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ProCameraHarness {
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
		ProCamera.gForcedAdvFeatures = true;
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
		JpegCameraShadow.held = false;
		JpegCameraShadow.busy = false;
		JpegCameraShadow.taken = 0;

		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 has to be registered with its facing before Camera.open(0) can hand it out.
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		params = camera.getParameters();
		// The fake camera gets three picture sizes and four ISO values. Tests edit params before
		// launch and the launched camera reports the edited values, so removing iso-values, for
		// example, hides the ISO button.
		params.set("picture-size-values", "4000x3000,1920x1080,640x480");
		params.set("iso-values", "auto,100,200,400");
		camera.release();
		// Automatic brightness at level 80 is the state that pausing must put back after the app
		// has raised the brightness.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);
	}

	void grantAll() {
		// Grants camera, fine and coarse location, and external storage writing, so launch takes
		// the path that opens the camera.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Launches ProCamera and gives its preview a surface, as the window does on a device. */
	void launch() {
		// setup() runs create, start and resume. The surface call then reports a 320x470 surface
		// through LiveSurfaceShadow's holder, whose live Surface lets the preview start.
		controller = Robolectric.buildActivity(ProCamera.class).setup();
		activity = controller.get();
		surfaceChanged();
	}

	void surfaceChanged() {
		ShadowSurfaceView sv = Shadow.extract(activity.findViewById(R.id.previewWindow));
		sv.getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);
	}

	View preview() {
		// Child 2 of the preview frame is the overlay that tests draw to read the grid, exposure
		// marker and histograms; child 3 is the focus zone.
		return ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(2);
	}

	Bitmap draw(View view) {
		// Renders the view onto a screen-sized ARGB bitmap so tests can sample its pixels.
		Bitmap bitmap = Bitmap.createBitmap(ProCamera.mScreenWidth, ProCamera.mScreenHeight,
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	String text(int id) {
		CharSequence text = ((TextView) activity.findViewById(id)).getText();
		// A TextView with no text gives null here instead of throwing.
		return text == null ? null : text.toString();
	}

	ShadowCamera camera() {
		return Shadow.extract(ProCamera.gCamera);
	}

	int icon(int id) {
		// Reads the drawable resource id the image view's drawable was created from, for icon
		// checks.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// The overlay is drawn once after every click, as a frame would be, before the test reads
		// any state.
		draw(preview());
	}

	/** An NV21 frame of the preview's size: luma 0x20 in the top half, 0xC0 below, grey chroma. */
	static byte[] frame(int width, int height) {
		// NV21 layout: width*height luma bytes followed by width*height/2 interleaved chroma
		// bytes. For 4x4 that is 16 + 8 = 24 bytes, with rows 0-1 dark and rows 2-3 light.
		byte[] yuv = new byte[width * height * 3 / 2];
		Arrays.fill(yuv, 0, width * height / 2, (byte) 0x20);
		Arrays.fill(yuv, width * height / 2, width * height, (byte) 0xC0);
		Arrays.fill(yuv, width * height, yuv.length, (byte) 128);
		return yuv;
	}

	/** Presses the shutter with the camera handing over a real JPEG; the save runs in line. */
	void shoot() {
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// A small solid red JPEG gives the save path real image data to decode and write.
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		JpegCameraShadow.jpeg = jpeg.toByteArray();
		// AsyncTasks run on the calling thread, so the save is done inside the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity.findViewById(R.id.button_shutter).performClick();
	}

	File saved() {
		File[] files = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), "Camera").listFiles();
		// Exactly one picture must be in DCIM/Camera, so tests call this after a single shot.
		assertEquals(1, files.length);
		return files[0];
	}

	Location fix() {
		// Fixed coordinates, altitude, 5 m accuracy and time, so the EXIF tags written from this
		// location can be checked exactly.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.7749);
		fix.setLongitude(-122.4194);
		fix.setAltitude(123.6);
		fix.setAccuracy(5);
		fix.setTime(1_700_000_000_000L);
		return fix;
	}

	ShadowLocationManager locations() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	View focusSelection() {
		return ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(3);
	}

	void tap(float x, float y) {
		// Only a down event is sent, with no up; the tap tests rely on the focus zone acting on it
		// alone.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		focusSelection().dispatchTouchEvent(down);
	}

	Camera.Size previewSize() {
		return ProCamera.gCamera.getParameters().getPreviewSize();
	}

	ShadowSensorManager sensors() {
		return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	void sense(int type, int accuracy, float... values) {
		// Builds an event from a fresh sensor of the given type and sends it to every registered
		// listener. Tests pass accuracy 3, which is SENSOR_STATUS_ACCURACY_HIGH.
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
				.setValues(values).setAccuracy(accuracy).build();
		sensors().sendSensorEventToListeners(event);
	}

	int setting(String name) throws Exception {
		return Settings.System.getInt(app.getContentResolver(), name);
	}
}

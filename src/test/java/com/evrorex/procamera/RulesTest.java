/*
 * Robolectric tests that pin down the app's rules: preview sizing, exposure and focus stepping,
 * tap focus, shutter guarding, a busy camera, histogram counting, the exposure scale, EXIF
 * coordinates, location choice, orientation bands, shake detection and device exceptions. Most
 * tests set camera parameters and grant permissions through the harness before launch(), so the
 * activity starts with them. Many rules live in static fields on ProCamera, Histogram, GeoLocation
 * and JpegCameraShadow, so a test that reuses them within one run resets them first.
 */
package com.evrorex.procamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules that the jobs rest on, grouped by the part that holds them. */
public class RulesTest extends ProCameraHarness {

	/**
	 * Builds a CameraPreview on a fresh SurfaceView and calls its private getOptimalPreviewSize by
	 * reflection, returning "WxH" or null when no size is chosen.
	 */
	String previewSize(List<Camera.Size> sizes, int width, int height) {
		CameraPreview preview = new CameraPreview(app, new SurfaceView(app));
		Camera.Size size = ReflectionHelpers.callInstanceMethod(preview, "getOptimalPreviewSize",
				ClassParameter.from(List.class, sizes), ClassParameter.from(int.class, width),
				ClassParameter.from(int.class, height));
		return size == null ? null : size.width + "x" + size.height;
	}

	@Test
	public void previewSizeMatchesTheViewsShapeThenItsHeight() {
		params.set("preview-size-values", "1920x1080,800x600,640x480,320x240");
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		// A 640x480 view is 4:3, which 800x600, 640x480 and 320x240 share; 640x480 matches its
		// height exactly.
		assertEquals("640x480", previewSize(sizes, 640, 480));
		assertEquals("640x480", previewSize(sizes, 480, 360));  // 480 and 240 as close: the first
		// 1280x720 is 16:9, and only 1920x1080 has that shape.
		assertEquals("1920x1080", previewSize(sizes, 1280, 720));
		// no size of the view's shape: the closest height
		assertEquals("320x240", previewSize(sizes, 1000, 300));
		// A zero height also falls back to the smallest height, 240.
		assertEquals("320x240", previewSize(sizes, 1000, 0));
		// An empty list yields null rather than a size.
		assertNull(previewSize(sizes.subList(0, 0), 640, 480));
	}

	@Test
	public void exposureStopsAtTheRangesEnds() {
		grantAll();
		params.set("max-exposure-compensation", 9);
		params.set("min-exposure-compensation", -2);
		launch();
		// The presses climb by 2 up to 8, then stop at the maximum of 9 rather than reaching 10,
		// and further presses stay there.
		int[] up = {2, 4, 6, 8, 9, 9};
		for (int exposure : up) {
			click(R.id.button_plus);
			assertEquals(exposure, ProCamera.gCamera.getParameters().getExposureCompensation());
		}
		click(R.id.button_minus);  // a quarter of 2 is below 1: steps of 1
		assertEquals(8, ProCamera.gCamera.getParameters().getExposureCompensation());
		// Twelve steps down from 8 would pass -4, but the value stops at the minimum of -2.
		for (int i = 0; i < 12; i++) click(R.id.button_minus);
		assertEquals(-2, ProCamera.gCamera.getParameters().getExposureCompensation());
	}

	@Test
	public void unsupportedFocusModesAreSkipped() {
		// The advanced-features override is switched off before launch so that only the listed
		// focus modes count.
		ProCamera.gForcedAdvFeatures = false;
		grantAll();
		params.set("focus-mode-values", "continuous-picture,auto");
		launch();
		// The first press lands on auto; the second finds no further supported mode and shows
		// "----"; the third wraps to continuous-picture, labelled "Auto".
		click(R.id.button_Focus);
		assertEquals("auto", ProCamera.gCamera.getParameters().getFocusMode());
		click(R.id.button_Focus);  // neither infinity nor macro: no mode
		assertEquals(0, ProCamera.gFocusMode);
		assertEquals("auto", ProCamera.gCamera.getParameters().getFocusMode());
		assertEquals("----", text(R.id.text_Focus));
		click(R.id.button_Focus);
		assertEquals("continuous-picture", ProCamera.gCamera.getParameters().getFocusMode());
		assertEquals("Auto", text(R.id.text_Focus));
	}

	@Test
	public void tapsFocusOnlyInsideTheZoneAndOneAtATime() {
		grantAll();
		launch();
		// In infinity mode a tap inside the zone requests no autofocus.
		ProCamera.gFocusMode = 3;  // infinity
		tap(160, 200);
		assertFalse(camera().hasRequestedAutoFocus());
		ProCamera.gFocusMode = 4;  // macro keeps its mode
		tap(20, 200);  // left of the zone
		assertFalse(camera().hasRequestedAutoFocus());
		// A tap inside the zone requests autofocus, sets one focus area and leaves the macro mode
		// unchanged.
		tap(160, 200);
		assertTrue(camera().hasRequestedAutoFocus());
		assertEquals(4, ProCamera.gFocusMode);
		assertEquals(1, ProCamera.gCamera.getParameters().getFocusAreas().size());
		// Completing the callback clears the shadow's request flag, so the next assertion sees
		// only new requests.
		camera().invokeAutoFocusCallback(true, ProCamera.gCamera);
		assertFalse(camera().hasRequestedAutoFocus());
		tap(200, 250);  // while the first is pending
		assertFalse(camera().hasRequestedAutoFocus());
	}

	@Test
	public void shutterIsIgnoredWhileAPictureIsTakenOrSaved() {
		grantAll();
		launch();
		// With the JPEG held back the picture never finishes, so the second shoot must be dropped
		// and only one picture is taken.
		JpegCameraShadow.held = true;  // the JPEG has not come yet
		shoot();
		shoot();
		assertEquals(1, JpegCameraShadow.taken);
		// With both flags raised, a further shoot is still not taken.
		ProCamera.gPreviewActive = true;
		ProCamera.fileWriterActive = true;
		shoot();
		assertEquals(1, JpegCameraShadow.taken);
	}

	@Test
	public void aBusyCameraIsLeftClosedUntilTheNextResume() {
		// The camera cannot be opened, so gCamera stays null after launch.
		JpegCameraShadow.busy = true;  // another app holds it
		grantAll();
		launch();
		assertNull(ProCamera.gCamera);
		// Every control is pressed with no camera to show they tolerate its absence; the assertion
		// after resume shows the activity is still usable.
		for (int id : new int[] {R.id.button_shutter, R.id.button_Denoise, R.id.button_plus, R.id.button_minus,
				R.id.button_ISO, R.id.button_Focus, R.id.text_Resolution}) click(id);
		activity.findViewById(R.id.button_info).performLongClick();
		// Pausing and resuming after the camera is freed opens it again and starts the preview.
		controller.pause();
		JpegCameraShadow.busy = false;
		controller.resume();
		assertTrue(camera().isPreviewing());
	}

	@Test
	public void histogramCountsOnlyForItsModes() {
		new Histogram(app);  // clears the shared histogram
		Histogram.mImageWidth = 4;
		Histogram.mImageHeight = 4;
		Histogram.mLumaData = new int[16];
		Histogram.mRGBData = new int[16];
		ProCamera.gYUVData = ProCameraTest.frame(4, 4);
		// Cleared so the next call shows that mode 4 sets it back to true while counting nothing.
		Histogram.firstPass = false;
		Histogram.calcHistogram(4);
		assertTrue(Histogram.firstPass);
		int[] counts = ReflectionHelpers.getStaticField(Histogram.class, "mHistogram");
		assertEquals(0, counts[0x20]);
		// Mode 1 counts the 4x4 frame: eight pixels at level 0x20 and eight at 0xC0, all 16.
		Histogram.calcHistogram(1);
		assertEquals(8, counts[0x20]);
		assertEquals(8, counts[0xC0]);
		assertFalse(Histogram.isBusy);
		// With no frame the call must not leave the histogram marked busy.
		ProCamera.gYUVData = null;  // no frame yet
		Histogram.calcHistogram(1);
		assertFalse(Histogram.isBusy);
	}

	@Test
	public void exposureScaleNeedsARangeAndAStep() {
		Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		ExposureDisplay display = new ExposureDisplay(app);
		// A step of 0 draws nothing, and a range that yields one tick draws nothing either, so the
		// bitmap stays blank.
		display.drawAsset(new Canvas(bitmap), 0, 0f, -6, 6);
		display.drawAsset(new Canvas(bitmap), 0, 0.1f, -2, 2);  // -0.2..0.2 EV: one tick
		assertTrue(bitmap.sameAs(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void geoCoordinatesInExifForm() {
		Location sydney = new Location(LocationManager.GPS_PROVIDER);
		sydney.setLatitude(-33.8688);
		sydney.setLongitude(151.2093);
		// 33.8688° is 33°, 0.8688×60 = 52.128 gives 52′, and 0.128×60 = 7.68″ is written as
		// 7680/1000; a negative latitude gives "S".
		assertEquals("33/1,52/1,7680/1000", GeoLocation.getLatGeoCoordinates(sydney));
		assertEquals("S", GeoLocation.getLatGeoReference(sydney));
		// 151.2093° is 151°, 0.2093×60 = 12.558 gives 12′, and 0.558×60 = 33.48″ gives 33480/1000.
		assertEquals("151/1,12/1,33480/1000", GeoLocation.getLonGeoCoordinates(sydney));
		assertEquals("E", GeoLocation.getLonGeoReference(sydney));
		// A null location gives zero coordinates with references "N" and "E".
		assertEquals("0/1,0/1,0/1000", GeoLocation.getLatGeoCoordinates(null));
		assertEquals("0/1,0/1,0/1000", GeoLocation.getLonGeoCoordinates(null));
		assertEquals("N", GeoLocation.getLatGeoReference(null));
		assertEquals("E", GeoLocation.getLonGeoReference(null));
	}

	/**
	 * Builds a fix with the given provider, accuracy in metres and time in milliseconds.
	 */
	Location fix(String provider, float accuracy, long time) {
		Location fix = new Location(provider);
		fix.setAccuracy(accuracy);
		fix.setTime(time);
		return fix;
	}

	@Test
	public void bestLastKnownFixIsTheMostAccurateOrElseTheNewest() {
		grantAll();
		launch();
		LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
		long now = System.currentTimeMillis();
		// GPS is 50 m and two seconds old, network 20 m and one second old; the more accurate
		// network fix wins.
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 50, now - 2000));
		locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 20, now - 1000));
		activity.mGeoLocation.getLastKnownGeoLocation(manager);
		assertEquals("network", ProCamera.gLocation.getProvider());

		// fixes older than MIN_UPDATE_TIME count only while none has passed, and then the newest wins
		GeoLocation.bestResult = null;
		GeoLocation.bestAccuracy = Float.MAX_VALUE;
		GeoLocation.bestTime = 0;
		// Both fixes are minutes old, so accuracy no longer decides and the newer GPS fix wins
		// over the more accurate network one.
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 50, now - 120_000));
		locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 20, now - 180_000));
		activity.mGeoLocation.getLastKnownGeoLocation(manager);
		assertEquals("gps", ProCamera.gLocation.getProvider());

		// Without coarse location the fix is cleared, the permission flag drops and the
		// location-off icon shows.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		activity.mGeoLocation.getLastKnownGeoLocation(manager);
		assertNull(ProCamera.gLocation);
		assertFalse(ProCamera.LocationPermission);
		assertEquals(R.drawable.ic_location_off_white_18dp, icon(R.id.ibLocation));
	}

	@Test
	public void locationUpdatesReplaceOnlyWithNewerAccurateFixes() {
		grantAll();
		launch();
		GeoLocation geo = activity.mGeoLocation;
		Location first = new Location("gps");  // no accuracy: taken while there is none
		first.setTime(1000);
		geo.onLocationChanged(first);
		assertSame(first, ProCamera.gLocation);
		// An accuracy of exactly 200 m is rejected even though the fix is newer.
		geo.onLocationChanged(fix("gps", 200, 5000));  // not under 200 m
		assertSame(first, ProCamera.gLocation);
		geo.onLocationChanged(fix("gps", 10, 500));  // older
		assertSame(first, ProCamera.gLocation);
		// Newer (5000 against 1000) and within 200 m, so it replaces the first fix.
		Location better = fix("gps", 10, 5000);
		geo.onLocationChanged(better);
		assertSame(better, ProCamera.gLocation);
	}

	/**
	 * Calls the sensors' private normalize on an angle, returning its rotation band or -1 for a
	 * gap.
	 */
	int band(int angle) {
		return ReflectionHelpers.callInstanceMethod(activity.mSensors, "normalize",
				ClassParameter.from(int.class, angle));
	}

	@Test
	public void orientationBandsAndTheirGaps() {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		grantAll();
		launch();
		// Each pair is an angle and its band: 100 gives 0, ±150 give 90, -90 gives 180, ±20 give
		// 270, and 40, 130 and -50 fall in gaps.
		int[][] bands = {{100, 0}, {150, 90}, {-150, 90}, {-90, 180}, {20, 270}, {-20, 270},
				{40, -1}, {130, -1}, {-50, -1}};
		for (int[] band : bands) assertEquals(band[1], band(band[0]));

		// Forty readings with gravity on the y axis settle the rotation at 270.
		for (int i = 0; i < 40; i++) sense(Sensor.TYPE_ACCELEROMETER, 3, 0, 9.81f, 0);
		assertEquals(270, ProCamera.gRotation);
		// A 45° reading falls in a gap, so the rotation keeps its last band.
		for (int i = 0; i < 40; i++) sense(Sensor.TYPE_ACCELEROMETER, 3, 6.94f, 6.94f, 0);  // 45°
		assertEquals(270, ProCamera.gRotation);
	}

	@Test
	public void gyroscopeShakesAboveItsThresholdAndSettlesAfterTheWait() {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		grantAll();
		launch();
		// A rate of 0.015 on y is not counted as a shake, so the still icon shows; 0.1 on z
		// switches to the shake icon.
		sense(Sensor.TYPE_GYROSCOPE, 3, 0, 0.015f, 0);
		assertEquals(R.drawable.ic_present_to_all_white_36dp, icon(R.id.ibCameraRotation));
		sense(Sensor.TYPE_GYROSCOPE, 3, 0, 0, 0.1f);
		assertEquals(R.drawable.ic_camera_anti_shake_36dp, icon(R.id.ibCameraRotation));
		sense(Sensor.TYPE_GYROSCOPE, 3, 0, 0, 0);  // within 500 ms of the last still
		assertEquals(R.drawable.ic_camera_anti_shake_36dp, icon(R.id.ibCameraRotation));
	}

	@Test
	public void unreliableReadingsCountOnTheSmT320() {
		// On this model an unreliable reading is still used: the rotation icon shows and gravity
		// along x gives rotation 0.
		ShadowBuild.setModel("SM-T320");
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		grantAll();
		launch();
		sense(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_UNRELIABLE, 9.81f, 0, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ibCameraRotation).getVisibility());
		assertEquals(0, ProCamera.gRotation);
	}

	@Test
	public void deviceModelsMatchWithoutCase() {
		// "NEXUS 5x" matches regardless of case, returns 1 and sets a 180° offset; "gt-i9305" sets
		// the ISO override; "Nexus 5" does not match.
		assertEquals(1, DeviceExceptions.detect("NEXUS 5x"));
		assertEquals(180, ProCamera.gRotation_offset);
		assertEquals(1, DeviceExceptions.detect("gt-i9305"));
		assertTrue(ProCamera.gISOoverride);
		assertEquals(0, DeviceExceptions.detect("Nexus 5"));
	}
}

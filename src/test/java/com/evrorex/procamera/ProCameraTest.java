/*
 * Drives ProCamera through the harness, one app behaviour per test. Each test grants or withholds
 * permissions, may edit the fake camera's parameters or the device model, and launches the
 * activity. It then checks camera parameters, labels, icons, drawn pixels, toasts, started
 * intents, saved files and system settings. Timed behaviour is moved along with the main looper's
 * idle calls, and the picture tests run the save inline through shoot(). The focus, histogram and
 * motion checks sample drawn bitmaps at fixed offsets, so layout or drawing changes move their
 * expected pixels.
 */
package com.evrorex.procamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, each through ProCamera as the launcher starts it. */
public class ProCameraTest extends ProCameraHarness {
	@Test
	public void launchOpensTheCameraAndStartsThePreview() {
		grantAll();
		launch();
		Bitmap frame = draw(preview());

		assertNotNull(ProCamera.gCamera);
		assertTrue(camera().isPreviewing());
		// A preview callback must be registered, since the histogram and focus-zoom tests feed
		// frames through it.
		assertNotNull(ReflectionHelpers.getField(camera(), "previewCallback"));
		Camera.Parameters p = ProCamera.gCamera.getParameters();
		// The largest of the three sizes is chosen: 4000x3000 is 12,000,000 pixels, which the
		// label shows as 12M.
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
		// Setting OP_WRITE_SETTINGS to errored makes the app see system-settings writing as not
		// granted.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		// Android skips onStart and onResume of an activity that finishes in onCreate.
		activity = Robolectric.buildActivity(ProCamera.class).create().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		// The settings screen is opened for this package's URI, and the activity finishes without
		// having opened a camera.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
		assertEquals("package:com.evrorex.procamera", next.getDataString());
		assertTrue(activity.isFinishing());
		assertNull(ProCamera.gCamera);
	}

	@Test
	public void firstLaunchWithoutCameraPermissionAsksAndOpensOnceGranted() throws Exception {
		// Launched without grantAll, so no runtime permission is held.
		controller = Robolectric.buildActivity(ProCamera.class).setup();
		activity = controller.get();
		surfaceChanged();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// Only the camera permission is asked for on first launch.
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
		assertNull(ProCamera.gCamera);
		controller.pause();
		assertEquals(80, setting(Settings.System.SCREEN_BRIGHTNESS));  // never saved, left alone
		// denied once: asked again
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		controller.resume();
		// A new request object shows the permission was asked a second time after the rationale
		// flag was set.
		assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
		controller.pause();

		grantAll();
		controller.resume();
		// Idling the main looper runs the work posted by resume before the surface is reported
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		surfaceChanged();
		draw(preview());
		assertTrue(camera().isPreviewing());
		assertEquals("Auto", text(R.id.text_Focus));
		assertEquals("NR off", text(R.id.textDeNoise));
		assertEquals("12M", text(R.id.text_Resolution));
	}

	@Test
	public void shutterSavesTheJpegWithExifAndShowsTheThumbnail() throws Exception {
		grantAll();
		launch();
		locations().simulateLocation(fix());  // an update, with no last known fix
		shadowOf(Looper.getMainLooper()).idle();
		shoot();
		ImageView writer = activity.findViewById(R.id.ivFileWriter);
		// While the save runs, the writer icon is visible with the storage drawable.
		assertEquals(View.VISIBLE, writer.getVisibility());
		assertEquals(R.drawable.ic_sd_storage_white_24dp, icon(R.id.ivFileWriter));
		shadowOf(Looper.getMainLooper()).idle();

		File file = saved();
		assertTrue(file.getName().matches("\\d{8}_\\d{6}\\.jpg"));
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		// Orientation 1 is normal, as gRotation is 0.
		assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		assertEquals("ProCamera 1.0", exif.getAttribute(ExifInterface.TAG_SOFTWARE));
		// Degrees are written as degrees, minutes and seconds. 37.7749 gives 37, then 0.7749*60 =
		// 46.494 gives 46', and 0.494*60 = 29.64'' is written as 29640/1000. Longitude 122.4194
		// likewise gives 122, 25 and 9.84'', with ref W for the negative sign.
		assertEquals("37/1,46/1,29640/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		assertEquals("122/1,25/1,9840/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
		assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
		// An altitude of 123.6 m is stored rounded, as 124/1.
		assertEquals("124/1", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
		SimpleDateFormat stamp = new SimpleDateFormat("HH:mm:ss yyyy:MM:dd");
		stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The GPS time and date tags come from the location's time in UTC.
		assertEquals(stamp.format(new Date(fix().getTime())), exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)
				+ " " + exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
		assertTrue(exif.getAttribute(ExifInterface.TAG_USER_COMMENT).contains("Location.Accuracy: 5.0m"));
		// The first broadcast asks the media scanner to index the new file by its URI.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(file), scan.getData());
		assertEquals("Picture saved: " + file.getName(), ShadowToast.getTextOfLatestToast());
		assertNotNull(((ImageView) activity.findViewById(R.id.thumbnail)).getDrawable());
		// After saving, the thumbnail holds a picture and the writer icon is hidden again.
		assertEquals(View.INVISIBLE, writer.getVisibility());
	}

	@Test
	public void shutterWithoutAFolderShowsTheStorageError() throws Exception {
		grantAll();
		launch();
		Path camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.toPath().resolve("Camera");
		// folders under the picture's coming names: the file can't be written
		for (int s = 0; s < 5; s++) Files.createDirectories(camera.resolve(new SimpleDateFormat(
				"yyyyMMdd_HHmmss").format(new Date(new Date().getTime() + 1000 * s)) + ".jpg"));
		// Five names cover the next five seconds in case the clock moves on between creating the
		// folders and saving.
		shoot();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Error creating media file; check storage permissions.",
				ShadowToast.getTextOfLatestToast());
		// DCIM/Camera as a link to itself: it neither exists nor can be made
		Files.move(camera, camera.resolveSibling("Old"));
		Files.createSymbolicLink(camera, camera.getFileName());
		shoot();
		shadowOf(Looper.getMainLooper()).idle();
		// Each failed shot shows one toast, two in all.
		assertEquals(2, ShadowToast.shownToastCount());

		assertEquals("Error creating media file; check storage permissions.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ivFileWriter).getVisibility());
		// After a failure the writer icon stays visible with the alert drawable, and the writer is
		// marked inactive.
		assertEquals(R.drawable.ic_sim_card_alert_white_24dp, icon(R.id.ivFileWriter));
		assertFalse(ProCamera.fileWriterActive);
	}

	@Test
	public void thumbnailOpensTheViewerAndThenTheSavedPicture() {
		grantAll();
		launch();
		click(R.id.thumbnail);
		Intent general = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, general.getAction());
		assertEquals("image/*", general.getType());
		assertNull(general.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, general.getFlags());

		shoot();
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.thumbnail);
		Intent picture = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, picture.getAction());
		// After a shot, the viewer intent points at the saved file.
		assertEquals(Uri.fromFile(saved()), picture.getData());
		assertEquals("image/*", picture.getType());
	}

	@Test
	public void noiseReductionButtonToggles() {
		grantAll();
		launch();
		click(R.id.button_Denoise);
		// Each press flips the camera's denoise value and swaps the icon and label to match.
		assertEquals("denoise-on", ProCamera.gCamera.getParameters().get("denoise"));
		assertEquals(R.drawable.ic_panorama_fish_eye_white_36dp, icon(R.id.button_Denoise));
		assertEquals("NR on", text(R.id.textDeNoise));
		click(R.id.button_Denoise);
		assertEquals("denoise-off", ProCamera.gCamera.getParameters().get("denoise"));
		assertEquals(R.drawable.ic_blur_circular_white_36dp, icon(R.id.button_Denoise));
		assertEquals("NR off", text(R.id.textDeNoise));
	}

	@Test
	public void exposureStepsAQuarterOfTheRangeAndDrawsTheMarker() {
		grantAll();
		// With a range of ±12 steps of 1/6 EV each, the scale runs from -2 to +2 EV.
		params.set("max-exposure-compensation", 12);
		params.set("min-exposure-compensation", -12);
		params.set("exposure-compensation-step", "0.1666667");
		launch();
		// Each plus press adds a quarter of the 12-step maximum, 3 steps: 3, 6, 9, 12, and a fifth
		// press stays at 12.
		int[] expected = {3, 6, 9, 12, 12};
		for (int exposure : expected) {
			click(R.id.button_plus);
			assertEquals(exposure, ProCamera.gCamera.getParameters().getExposureCompensation());
		}
		// EV +2 on a -2..2 scale: the marker stands on the last tick, 80 px right of centre
		Bitmap frame = draw(preview());
		assertEquals(Color.GREEN, frame.getPixel(ProCamera.mScreenWidth / 2 + 80, ProCamera.mScreenHeight - 8));
		click(R.id.button_minus);
		// Minus takes the same 3 steps back.
		assertEquals(9, ProCamera.gCamera.getParameters().getExposureCompensation());
	}

	@Test
	public void isoButtonCyclesTheCameraIsoValues() {
		grantAll();
		launch();
		// Starting from auto, presses cycle 100, 200, 400 and AUTO, then wrap to 100. The label
		// shows Auto while the parameter keeps the upper-cased value from
		// CameraFunctions.getISOmodes.
		String[] labels = {"100", "200", "400", "Auto", "100"};
		String[] isos = {"100", "200", "400", "AUTO", "100"};
		for (int i = 0; i < labels.length; i++) {
			click(R.id.button_ISO);
			assertEquals(isos[i], ProCamera.gCamera.getParameters().get("iso"));
			assertEquals(labels[i], text(R.id.text_ISO));
		}
	}

	@Test
	public void isoButtonIsHiddenWithoutIsoValues() {
		grantAll();
		params.remove("iso-values");
		launch();
		// Without iso-values, both the button and its title are hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_ISO).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.title_ISO).getVisibility());
	}

	@Test
	public void focusButtonCyclesTheFocusModes() {
		grantAll();
		launch();
		// From continuous-picture, presses go to auto, infinity, macro and back again. Spot
		// metering is set only with auto, which the label calls Manual.
		String[] modes = {"auto", "infinity", "macro", "continuous-picture"};
		String[] metering = {"spot", "matrix", "matrix", "matrix"};
		String[] labels = {"Manual", "Infinity", "Macro", "Auto"};
		int[] icons = {R.drawable.ic_crop_free_white_36dp, R.drawable.ic_crop_original_white_36dp,
				R.drawable.ic_local_florist_white_36dp, R.drawable.ic_crop_din_white_36dp};
		for (int i = 0; i < modes.length; i++) {
			click(R.id.button_Focus);
			Camera.Parameters p = ProCamera.gCamera.getParameters();
			assertEquals(modes[i], p.getFocusMode());
			assertEquals(metering[i], p.get("metering"));
			assertEquals(labels[i], text(R.id.text_Focus));
			assertEquals(icons[i], icon(R.id.button_Focus));
		}
	}

	@Test
	public void tapFocusesThereAndShowsTheBox() {
		grantAll();
		launch();
		View zone = focusSelection();
		tap(160, 200);

		Camera.Parameters p = ProCamera.gCamera.getParameters();
		// The box spans 100 px around the tap, from (60,100) to (260,300). It is mapped into the
		// camera's -1000..1000 area by x*2000/width - 1000, and the same way for y with the zone's
		// height.
		Rect area = new Rect(60 * 2000 / zone.getWidth() - 1000, 100 * 2000 / zone.getHeight() - 1000,
				260 * 2000 / zone.getWidth() - 1000, 300 * 2000 / zone.getHeight() - 1000);
		assertEquals(area, p.getFocusAreas().get(0).rect);
		assertEquals(area, p.getMeteringAreas().get(0).rect);
		assertEquals("auto", p.getFocusMode());
		// The tap sets focus mode index 2 and requests an autofocus.
		assertEquals(2, ProCamera.gFocusMode);
		assertTrue(camera().hasRequestedAutoFocus());
		// The box's left edge at x 60 is green at once, white after 200 ms, and gone (fully
		// transparent) after another second.
		assertEquals(Color.GREEN, draw(zone).getPixel(60, 200));
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(Color.WHITE, draw(zone).getPixel(60, 200));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(0, draw(zone).getPixel(60, 200));
		assertFalse(ProCamera.gFocusLocChanged);
		tap(160, zone.getHeight() - 20);  // the area stops at the edge
		// A box reaching 100 px below a point 20 px above the bottom would pass the edge, so its
		// bottom is held at 1000.
		assertEquals(1000, ProCamera.gCamera.getParameters().getFocusAreas().get(0).rect.bottom);
	}

	@Test
	public void resolutionLabelCyclesThePictureSizes() {
		grantAll();
		launch();
		// From 4000x3000, presses go to 1920x1080, then 640x480, then back. 1920*1080 = 2,073,600
		// shows as 2.1M with ratio 1920/1080 = 1.78:1, and 640*480 = 307,200 shows as 0.31M.
		click(R.id.text_Resolution);
		assertEquals(1920, ProCamera.gCamera.getParameters().getPictureSize().width);
		assertEquals(R.drawable.ic_crop_16_9_white_48dp, icon(R.id.ibResolutionRatio));
		assertEquals("Resolution: 1920x1080 (1.78:1)", ShadowToast.getTextOfLatestToast());
		assertEquals("2.1M", text(R.id.text_Resolution));
		click(R.id.text_Resolution);
		assertEquals(R.drawable.ic_crop_3_2_white_48dp, icon(R.id.ibResolutionRatio));
		assertEquals("0.31M", text(R.id.text_Resolution));
		click(R.id.text_Resolution);
		assertEquals(4000, ProCamera.gCamera.getParameters().getPictureSize().width);
		assertEquals("12M", text(R.id.text_Resolution));
	}

	/** Counts the pixels of the histogram's box (160x90 at 90 from the right, 9 down) that match. */
	static int count(Bitmap frame, IntPredicate match) {
		int n = 0;
		for (int x = ProCamera.mScreenWidth - 250; x < ProCamera.mScreenWidth - 90; x++)
			for (int y = 9; y < 99; y++)
				if (match.test(frame.getPixel(x, y))) n++;
		return n;
	}

	@Test
	public void histogramCyclesAndDrawsTheCountedFrames() {
		grantAll();
		launch();
		// Histogram work runs on the calling thread, so it is done before the overlay is drawn.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		byte[] frame = frame(previewSize().width, previewSize().height);
		// Grey matches bright, nearly opaque pixels with equal channels, the luma histogram's
		// colour. Blue matches pixels whose blue beats red and green by more than 32, the RGB
		// histogram's colour.
		IntPredicate grey = c -> Color.alpha(c) > 0xC0 && Color.red(c) > 0x80 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
		IntPredicate blue = c -> Color.blue(c) > Color.red(c) + 32 && Color.blue(c) > Color.green(c) + 32;
		int[][] expected = {{1, 0}, {0, 1}, {1, 1}, {0, 0}};  // luma, RGB, both, off
		for (int[] series : expected) {
			click(R.id.button_info);
			Histogram.firstPass = true;  // frames come at most every 200 ms
			// The frame goes in through the registered preview callback, and idling the looper
			// lets the result reach the overlay before it is drawn.
			camera().invokePreviewCallback(frame);
			shadowOf(Looper.getMainLooper()).idle();
			Bitmap drawn = draw(preview());
			assertEquals(series[0] == 1, count(drawn, grey) > 0);
			assertEquals(series[1] == 1, count(drawn, blue) > 0);
		}
	}

	@Test
	public void focusZoomDrawsTheLiveFrameFullScreen() {
		grantAll();
		launch();
		View info = activity.findViewById(R.id.button_info);
		// A long press on the info button turns focus zoom on.
		info.performLongClick();
		assertTrue(ProCamera.gFocusZoomEnabled);
		camera().invokePreviewCallback(frame(previewSize().width, previewSize().height));
		Bitmap drawn = draw(preview());
		// the dark top half and the light bottom half, stretched over the screen
		assertEquals(Color.rgb(34, 36, 33), drawn.getPixel(20, 20));
		assertEquals(Color.rgb(220, 222, 219), drawn.getPixel(20, ProCamera.mScreenHeight - 40));

		info.performClick();
		assertFalse(ProCamera.gFocusZoomEnabled);
		// Two more long presses toggle it on and then off, so it ends off.
		info.performLongClick();
		info.performLongClick();
		assertFalse(ProCamera.gFocusZoomEnabled);
	}

	@Test
	public void motionIndicatorFollowsTheAccelerometerAndShakes() {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		grantAll();
		launch();
		ImageButton motion = activity.findViewById(R.id.ibCameraRotation);
		// A gyroscope event with high accuracy shows the present-to-all drawable, and the first
		// accelerometer event switches it to the anti-shake drawable.
		sense(Sensor.TYPE_GYROSCOPE, 3, 0, 0, 0);
		assertEquals(R.drawable.ic_present_to_all_white_36dp, icon(R.id.ibCameraRotation));
		sense(Sensor.TYPE_ACCELEROMETER, 3, 0, 9.81f, 0);
		assertEquals(R.drawable.ic_camera_anti_shake_36dp, icon(R.id.ibCameraRotation));
		// Forty samples of gravity along y give rotation 270, and one second of animation turns
		// the icon to 270 degrees.
		for (int i = 0; i < 40; i++) sense(Sensor.TYPE_ACCELEROMETER, 3, 0, 9.81f, 0);
		assertEquals(270, ProCamera.gRotation);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(270f, motion.getRotation(), 0);

		// A click locks the rotation: the icon is greyed and gravity along x leaves gRotation at
		// 270. Unlocking clears the filter, and one x sample then gives 0.
		motion.performClick();
		assertEquals(new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP), motion.getColorFilter());
		for (int i = 0; i < 40; i++) sense(Sensor.TYPE_ACCELEROMETER, 3, 9.81f, 0, 0);
		assertEquals(270, ProCamera.gRotation);
		motion.performClick();
		assertNull(motion.getColorFilter());
		sense(Sensor.TYPE_ACCELEROMETER, 3, 9.81f, 0, 0);
		assertEquals(0, ProCamera.gRotation);

		// An unreliable reading hides the icon, and the next reliable one shows it again.
		sense(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_UNRELIABLE, 9.81f, 0, 0);
		assertEquals(View.INVISIBLE, motion.getVisibility());
		sense(Sensor.TYPE_ACCELEROMETER, 3, 9.81f, 0, 0);
		assertEquals(View.VISIBLE, motion.getVisibility());
	}

	@Test
	public void locationTakesTheBestFixAndShowsTheGpsState() {
		grantAll();
		Location gpsFix = fix();
		gpsFix.setTime(System.currentTimeMillis());
		Location network = new Location(gpsFix);
		network.setProvider(LocationManager.NETWORK_PROVIDER);
		network.setAccuracy(50);
		// The network location reports 50 m and the GPS one 5 m; the 5 m location is the one
		// stored in gLocation.
		locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, gpsFix);
		launch();
		// Launch registers exactly one update listener on each provider.
		assertEquals(1, locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, locations().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertEquals(5f, ProCamera.gLocation.getAccuracy(), 0);
		View gps = activity.findViewById(R.id.ibLocation);
		// The location icon animates when a location arrives and stops within five seconds.
		assertNotNull(gps.getAnimation());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(gps.getAnimation());

		Location newer = fix();
		newer.setLatitude(37.78);
		newer.setTime(gpsFix.getTime() + 120_000);
		// The looper runs for two minutes before a location 120 s newer arrives. It replaces the
		// stored one and restarts the animation.
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		locations().simulateLocation(newer);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(newer.getTime(), ProCamera.gLocation.getTime());
		assertNotNull(gps.getAnimation());

		// Disabling GPS shows the location-off drawable in light grey, and enabling it brings back
		// the on drawable.
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ProCamera.isGPSEnabled);
		assertEquals(R.drawable.ic_location_off_white_18dp, icon(R.id.ibLocation));
		assertEquals(new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP),
				((ImageView) gps).getColorFilter());
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ProCamera.isGPSEnabled);
		assertEquals(R.drawable.ic_location_on_white_18dp, icon(R.id.ibLocation));
	}

	@Test
	public void pauseReleasesEverythingAndResumeReopens() throws Exception {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		grantAll();
		launch();
		// While running, brightness is manual at 255 and a wake lock is held.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(255, setting(Settings.System.SCREEN_BRIGHTNESS));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		ShadowCamera opened = camera();

		controller.pause();
		// Pause releases the camera, stops the preview and removes the sensor and location
		// listeners. It also lets go of the wake lock and restores brightness mode 1 and level 80
		// from setUp.
		assertTrue(opened.isReleased());
		assertNull(ProCamera.gCamera);
		assertFalse(ProCamera.gPreviewActive);
		assertTrue(sensors().getListeners().isEmpty());
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(80, setting(Settings.System.SCREEN_BRIGHTNESS));

		controller.resume();
		// Resume opens a new camera, which is previewing without another surface change.
		assertNotNull(ProCamera.gCamera);
		assertTrue(camera().isPreviewing());
	}

	@Test
	public void nexus5XTurnsThePreviewAndThePicture() throws Exception {
		// With this model set, the preview's display orientation is 180 and the saved picture's
		// EXIF orientation is ROTATE_180.
		ShadowBuild.setModel("Nexus 5X");
		grantAll();
		launch();
		assertEquals(180, camera().getDisplayOrientation());
		shoot();
		shadowOf(Looper.getMainLooper()).idle();
		ExifInterface exif = new ExifInterface(saved().getAbsolutePath());
		assertEquals(ExifInterface.ORIENTATION_ROTATE_180,
				exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
	}

	@Test
	public void listedSamsungModelsGetTheirIsoList() {
		// With this model set and no iso-values from the camera, the ISO button still shows,
		// starting at Auto. Presses then give 100, 200, 400, 800 and AUTO.
		ShadowBuild.setModel("SGH-T999");
		grantAll();
		params.remove("iso-values");
		launch();
		draw(preview());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_ISO).getVisibility());
		assertEquals("Auto", text(R.id.text_ISO));
		String[] isos = {"100", "200", "400", "800", "AUTO"};
		for (String iso : isos) {
			click(R.id.button_ISO);
			assertEquals(iso, ProCamera.gCamera.getParameters().get("iso"));
		}
	}
}

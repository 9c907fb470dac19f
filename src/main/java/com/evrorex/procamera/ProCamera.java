/*
 * Runs a full-screen manual camera screen on the android.hardware.Camera API. onCreate builds the
 * preview and touch overlays and wires buttons for the shutter, exposure, ISO, denoise, focus,
 * histogram and resolution, and onResume opens the back camera and applies a starting parameter
 * set. Most state sits in public static fields, so the preview, focus, sensor and location helpers
 * all read the same camera, parameters and flags. Each camera-setting handler reads the parameters
 * from gCamera, edits them, writes them back and sets gSymbologyRedraw so the overlay redraws. A
 * shutter press takes a JPEG that SavePhotoTask saves to DCIM/Camera with EXIF orientation and,
 * when a location is known, GPS tags; onPause restores the screen brightness and releases the
 * camera.
 */
package com.evrorex.procamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.evrorex.procamera.CameraPreview.gSymbologyRedraw;

/**
 * Static fields outlive one activity instance within the process, so values such as the chosen
 * resolution index carry over between pauses and into later instances.
 */
public class ProCamera extends Activity {

	private static final String TAG="Main";

	/**
	 * True when the app may write system settings; it gates acquiring the wake lock and the
	 * brightness save and restore. It starts true, so below Android M it never changes.
	 */
	public static boolean SettingsPermission = true;
	/**
	 * Screen-bright wake lock created in onCreate, acquired in onResume and released in onPause,
	 * so the display stays on while the camera screen is shown.
	 */
	PowerManager.WakeLock mWakeLock;

	private static final int REQUEST_CAMERA_PERMISSION = 1;

	/**
	 * Set to this activity in onCreate; the Toasts here use it.
	 */
	public static Context mainContext;
	private CameraPreview mPreview;
	private FocusSelection mFocus;

	/**
	 * The open back camera. It is null before onResume opens it, when opening fails, and after
	 * releaseCamera, so each camera handler returns early on null.
	 */
	public static Camera gCamera = null;
	/**
	 * The file the current or last save writes to. It is cleared when each save starts, so the
	 * thumbnail click opens the last saved file or falls back to a generic image picker.
	 */
	private File gPictureFile;
	private String fileName;

	protected static final int GALLERY_PICTURE = 1;

	private ImageView imgView_Thumbnail;
	private ImageView imgView_FileWriter;

	private ImageButton btn_Shutter;

	private ImageButton btn_ExposureInc;
	private ImageButton btn_ExposureDec;
	private ImageButton btn_ISOmode;
	public  static TextView txt_ISOmode;
	public static TextView title_ISOmode;
	/**
	 * ISO values as upper-case strings. onResume fills them from the camera's "iso-values" or
	 * keeps the override list, and each ISO click refreshes them unless gISOoverride is set. They
	 * are null when the camera reports none.
	 */
	public static String gISOmodes[];

	private ImageButton btn_DeNoiseMode;
	public static TextView txt_DeNoiseMode;
	private String deNoiseModes;

	private ImageButton btn_Histogram;
	private double deltaTime = 0;

	public static ImageButton btn_FocusMode;
	public static TextView txt_FocusMode;
	public static TextView title_FocusMode;

	public static byte [] gYUVData;
	/**
	 * Working copy of the camera parameters. Each setting handler replaces it with
	 * gCamera.getParameters() before editing, so every edit starts from the camera's current
	 * settings.
	 */
	public static Camera.Parameters gParameters = null;
	/**
	 * True while the preview runs. The shutter fires only when it is true, the shutter click
	 * clears it, and SavePhotoTask sets it again after restarting the preview.
	 */
	public static boolean gPreviewActive = false;

	/**
	 * When true, the focus checks treat every mode as supported, so all four focus modes are set
	 * no matter what getSupportedFocusModes returns.
	 */
	public static boolean gForcedAdvFeatures = true;
	/**
	 * Largest picture pixel count seen so far. It is static and never reset, so after the first
	 * onResume no size beats it and the current index in mCameraResListMode is kept.
	 */
	public static float gMaxResolution = 0;

	public static boolean gFocusLocChanged = false;
	/**
	 * 1 is continuous-picture, 2 is auto with spot metering, 3 is infinity and 4 is macro. It is 0
	 * only after macro was skipped, and the next click then moves it to 1.
	 */
	public static int gFocusMode = 1;
	public static boolean gFocusZoomEnabled = false;

	private PackageInfo pInfo;

	/**
	 * True from SavePhotoTask.onPreExecute until onPostExecute; while set, the shutter ignores
	 * presses.
	 */
	public static boolean fileWriterActive = false;

	/**
	 * Exposure compensation in the camera's integer index units; gExposureStep is the EV per
	 * index, so with a step of 1/6 an index of 3 means +0.5 EV.
	 */
	public static int gExposureMin = 0;
	public static int gExposureMax = 0;
	public static int gExposure = 0;
	public static float gExposureStep = 0;
	public static boolean gExposureSupported = false;

	public static int gISOmode = 0;
	/**
	 * Holds the selected ISO as a number when it parses, such as 800, and -1 for entries such as
	 * AUTO.
	 */
	public static int gManualISOspd = 0;
	public static boolean gISOoverride = false;
	public static boolean deNoiseMode = false;

	public Sensors mSensors;
	public static SensorManager mSensorManager;
	public static boolean SensorPermission = true;
	private ImageButton btn_MotIndicator;

	/**
	 * The sum of gRotation and gRotation_offset becomes the EXIF orientation tag; onResume also
	 * applies a nonzero offset as the preview display orientation.
	 */
	public static int gRotation = 0;
	public static int gRotation_offset = 0;

	/**
	 * The brightness mode and level read in onResume before it forces manual mode at 255; onPause
	 * writes them back.
	 */
	private int gScreenBrightness_Mode_prev;
	private int gScreenBrightness_prev;
	private int gScreenBrightness;

	public static boolean LocationPermission = true;
	public GeoLocation mGeoLocation;
	private ImageButton btn_Location;
	public static LocationManager mLocationManager = null;
	/**
	 * GPS EXIF tags are written only when one of these is true and gLocation is not null.
	 */
	public static boolean isGPSEnabled = false;
	public static boolean isCELEnabled = false;
	public static Location gLocation = null;

	/**
	 * Supported picture sizes read in onResume; mCameraResListMode indexes the size in use and is
	 * cycled by the resolution label.
	 */
	public static List<Camera.Size> mCameraResList = null;
	public static int mCameraResListMode = 0;
	private ImageButton btn_ResRatio;
	public static TextView btn_ResolutionSel;

	public static DisplayMetrics metrics;
	public static int mScreenWidth;
	public static int mScreenHeight;
	public static int mDensity;

	public static int LONG_PRESS_TIME = 500;  // switch from click to long press in mSec

	/**
	 * Runs the permission gates first and then builds the views and listeners. The camera is
	 * opened later in onResume, so every camera handler must cope with gCamera being null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(TAG,"================================================");
		try {
			// pInfo supplies the version name for the log, the debug dump and the EXIF Software
			// tag.
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG,"Cannot Start ProCamera. Version Info Corrupted.");
			finish();
		}
		Log.v(TAG,"Starting ProCamera " + pInfo.versionName + " ...");
		Log.v(TAG,"Build.MODEL: " + Build.MODEL.toUpperCase());

		// Permission for screen brightness
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Without write-settings access, the settings screen for this app opens and the
			// activity finishes; nothing waits for a result, so the check runs again on the next
			// launch.
			if (!Settings.System.canWrite(this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				SettingsPermission = false;
				finish();
				return;
			} else SettingsPermission = true;
		}

		// Location permissions from Marshmallow on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Location is turned off only when both fine and coarse access are missing, and no
			// request is made here.
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED) {
				LocationPermission = false;
			}
		}

		DeviceExceptions.detect(Build.MODEL);  // Update device case
		setContentView(R.layout.main);

		metrics = Resources.getSystem().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		// Integer division gives a whole-number scale: 480 dpi gives 3, and 420 dpi gives 2 rather
		// than 2.6.
		mDensity = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

		final PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "");

		mainContext = ProCamera.this;  // then use mainContext globally

		// The preview and the focus overlay share one FrameLayout; the focus view is added later,
		// so it sits above the preview both in drawing and in touch order.
		mPreview = new CameraPreview( mainContext, findViewById(R.id.previewWindow) );
		mPreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout) findViewById(R.id.camera_preview)).addView(mPreview);

		mFocus = new FocusSelection( mainContext, findViewById(R.id.touchZone) );
		mFocus.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((FrameLayout) findViewById(R.id.camera_preview)).addView( mFocus );

		btn_Shutter = findViewById( R.id.button_shutter );
		btn_Shutter.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						// Only one capture at a time: SavePhotoTask sets this in onPreExecute and
						// clears it in onPostExecute, so clicks during a save are ignored. takePicture
						// stops the preview until SavePhotoTask restarts it, so clicks before the
						// JPEG arrives are ignored too.
						if (fileWriterActive == false && gPreviewActive) {
							Histogram.firstPass = true;
							gPreviewActive = false;
							// Only the JPEG callback is given; the shutter and raw callbacks are
							// null.
							gCamera.takePicture(null, null, jpegCallback);
						}
				}
			}
		);

		imgView_FileWriter = findViewById(R.id.ivFileWriter);
		// Hidden until a save starts.
		imgView_FileWriter.setVisibility(View.INVISIBLE);

		btn_DeNoiseMode = findViewById(R.id.button_Denoise);
		txt_DeNoiseMode = findViewById(R.id.textDeNoise);
		btn_DeNoiseMode.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (gCamera == null) return;  // the camera could not be opened
						gParameters = gCamera.getParameters();
						// Toggles the "denoise" value and swaps the icon; onResume applies the
						// chosen state again.
						if (deNoiseMode) {
							deNoiseMode = false;
							gParameters.set("denoise", "denoise-off");
							btn_DeNoiseMode.setImageResource(R.drawable.ic_blur_circular_white_36dp);
						} else {
							deNoiseMode = true;
							gParameters.set("denoise", "denoise-on");
							btn_DeNoiseMode.setImageResource(R.drawable.ic_panorama_fish_eye_white_36dp);
						}
						gCamera.setParameters(gParameters);
						// Asks the preview overlay to redraw so the new setting shows.
						gSymbologyRedraw = true;
					} // onClick
				}
		); // setOnClickListener

		btn_Histogram = findViewById(R.id.button_info);
		btn_Histogram.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// While focus zoom is on, a click only turns zoom off; otherwise it cycles
						// mHistogramMode through 0, 1, 2, 3 and back to 0.
						if (gFocusZoomEnabled) {  // disable FocusZoom
							gFocusZoomEnabled = false;
							gSymbologyRedraw = true;
						}
						else {
							mPreview.mHistogramMode ++;
							if (mPreview.mHistogramMode > 3) mPreview.mHistogramMode = 0;
							Log.v(TAG,"Histogram Mode: " + mPreview.mHistogramMode);
							gSymbologyRedraw = true;
						}
					}
				}
		);
		btn_Histogram.setOnLongClickListener(
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// Toggles focus zoom. Turning it on needs an open camera, resets the
						// histogram mode to 0 and writes debug info; returning true consumes the
						// press so no click follows.
						if (gFocusZoomEnabled) {  // disable FocusZoom
							gFocusZoomEnabled = false;
							gSymbologyRedraw = true;
						}
						else if (gCamera != null) {
							gFocusZoomEnabled = true;
							mPreview.mHistogramMode = 0;
							Log.v(TAG,"FocusZoom Mode: " + gFocusZoomEnabled);
							DeviceExceptions.writeDebugInfo(pInfo, gCamera);
							gSymbologyRedraw = true;
						}
						return true;
					}
				}
		);

		btn_ExposureInc = findViewById(R.id.button_plus);
		btn_ExposureInc.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (gCamera == null) return;  // the camera could not be opened
					gParameters = gCamera.getParameters();
					if (gExposureSupported && gExposure < gExposureMax) {
						// Steps by a quarter of the range, at least 1, up to the max: a max of 12
						// gives steps of 3, and a max of 2 gives steps of 1.
						gExposure = Math.min(gExposureMax, gExposure + Math.max(1, gExposureMax/4));
					}
					// Written even at a limit or when exposure is unsupported, in which case it
					// sends the current value again.
					gParameters.set("exposure-compensation", gExposure);
					gCamera.setParameters(gParameters);
					gSymbologyRedraw = true;
				}
			}
		); // setOnClickListener

		btn_ExposureDec = findViewById(R.id.button_minus);
		btn_ExposureDec.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (gCamera == null) return;  // the camera could not be opened
					gParameters = gCamera.getParameters();
					// Mirrors the increase: it steps by a quarter of the negative range, at least
					// 1, down to the min. With a min of -12 the step is 3, so -2 goes to -5, and
					// -10 would reach -13 and is clamped to -12.
					if (gExposureSupported && gExposure > gExposureMin) {
						gExposure = Math.max(gExposureMin, gExposure - Math.max(1, -gExposureMin/4));
					}
					gParameters.set("exposure-compensation", gExposure);
					gCamera.setParameters(gParameters);
					gSymbologyRedraw = true;
				}
			}
		); // setOnClickListener

		// ------------------------------------------------------------------------
		// Changing the ISO mode is only available if gISOmodes[] is not null
		// Set Parameter with gParameters.set("iso", setting) as a string
		// ------------------------------------------------------------------------
		btn_ISOmode = findViewById(R.id.button_ISO);
		txt_ISOmode = findViewById(R.id.text_ISO);
		title_ISOmode = findViewById(R.id.title_ISO);

		btn_ISOmode.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (gCamera == null) return;  // the camera could not be opened
						gParameters = gCamera.getParameters();
						if (gISOoverride == false) {
							// Unless overridden, the list is fetched again on every click.
							gISOmodes = CameraFunctions.getISOmodes(gCamera, gParameters);
						}
						// The post-increment compares the old index. With 4 entries, index 2 moves
						// to 3 and index 3, the last, wraps to 0. onResume hides the button when
						// the camera lists no ISO values.
						if (gISOmode++ > gISOmodes.length-2) gISOmode = 0;
						gParameters.set("iso", gISOmodes[gISOmode]);
						gCamera.setParameters(gParameters);
						try {
							gManualISOspd = Integer.parseInt(gISOmodes[gISOmode].toUpperCase());
						}
						catch (NumberFormatException e) {
							gManualISOspd = -1;
						}
						gSymbologyRedraw = true;
					}
				}
		); // setOnClickListener

		// ------------------------------------------------------------------------
		// Changing the focus source is only available if target is supported
		// Set Parameter with gParameters.setFocusMode(setting) as a string
		// ------------------------------------------------------------------------
		btn_FocusMode = findViewById( R.id.button_Focus );
		txt_FocusMode = findViewById( R.id.text_Focus );
		title_FocusMode = findViewById( R.id.title_Focus );

		btn_FocusMode.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (gCamera == null) return;  // the camera could not be opened
						gParameters = gCamera.getParameters();
						List<String> focusModes = gParameters.getSupportedFocusModes();
						// Advances to the next mode. Each unsupported mode falls through to the
						// next one by incrementing, so these if blocks must stay in ascending
						// order.
						gFocusMode++;
						if (gFocusMode > 4) {  // 0 is invalid
							gFocusMode = 1; 	// required
						}
						if (gFocusMode == 1) {
							if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
									gForcedAdvFeatures) {
								gParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
								// Clears the focus areas so any earlier spot area is dropped.
								gParameters.setFocusAreas(null);
								gParameters.set("metering", "matrix");
								btn_FocusMode.setImageResource(R.drawable.ic_crop_din_white_36dp);
							} else ++gFocusMode;
						}
						if (gFocusMode == 2) {
							if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ||
									gForcedAdvFeatures) {
								gParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
								gParameters.set("metering", "spot");
								// Needs a Spot Focus Point
								btn_FocusMode.setImageResource(R.drawable.ic_crop_free_white_36dp);
							} else ++gFocusMode;
						}
						if (gFocusMode == 3) {
							if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY) ||
									gForcedAdvFeatures) {
								// Sets the same "focus-mode" key that setFocusMode writes.
								gParameters.set("focus-mode","infinity");
								gParameters.setFocusAreas(null);
								gParameters.set("metering", "matrix");
								btn_FocusMode.setImageResource(R.drawable.ic_crop_original_white_36dp);
							} else ++gFocusMode;
						}
						if (gFocusMode == 4) {
							if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO) ||
									gForcedAdvFeatures) {
								// If macro is unsupported the mode becomes 0 and the parameters
								// are written without a focus change; the next click lands on 1.
								gParameters.set("focus-mode","macro");
								gParameters.setFocusAreas(null);
								gParameters.set("metering", "matrix");
								btn_FocusMode.setImageResource(R.drawable.ic_local_florist_white_36dp);
							} else gFocusMode = 0;
						}
						gCamera.setParameters(gParameters);
						gSymbologyRedraw = true;
					}
				}
		); // setOnClickListener

		// The sensor and location helpers are created only with permission, and every later use
		// checks the same flags.
		if (SensorPermission) {
			btn_MotIndicator = findViewById(R.id.ibCameraRotation);
			mSensors = new Sensors();
		}

		if (LocationPermission) {
			btn_Location = findViewById(R.id.ibLocation);
			mGeoLocation = new GeoLocation();
		}

		// ----- Resolution Selection ---------------------------
		btn_ResRatio = findViewById(R.id.ibResolutionRatio);
		btn_ResRatio.setColorFilter(Color.DKGRAY);
		btn_ResolutionSel = findViewById(R.id.text_Resolution);
		btn_ResolutionSel.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (gCamera == null) return;  // the camera could not be opened
					gParameters = gCamera.getParameters();
					// Moves to the next size in the camera's list order and wraps to index 0 after
					// the last.
					if (mCameraResListMode < mCameraResList.size() - 1) mCameraResListMode++;
					else mCameraResListMode = 0;
					gParameters.setPictureSize(mCameraResList.get(mCameraResListMode).width,
							mCameraResList.get(mCameraResListMode).height);
					gCamera.setParameters(gParameters);
					gSymbologyRedraw = true;
					float ratio = (float)mCameraResList.get(mCameraResListMode).width /
							         mCameraResList.get(mCameraResListMode).height;
					// 1920x1080 gives 1.78 and the 16:9 icon, 4000x3000 gives 1.33 and the 3:2
					// icon, and a ratio of 1.1 or less gets the square icon.
					if (ratio > 1.7) {
						btn_ResRatio.setImageResource(R.drawable.ic_crop_16_9_white_48dp);
					}
					else if (ratio > 1.1) {
						btn_ResRatio.setImageResource(R.drawable.ic_crop_3_2_white_48dp);
					}
					else btn_ResRatio.setImageResource(R.drawable.ic_crop_square_white_48dp);
					// For 4000x3000 this reads "Resolution: 4000x3000 (1.33:1)".
					Toast toast = Toast.makeText(mainContext,
							"Resolution: " + mCameraResList.get(mCameraResListMode).width + "x" +
									mCameraResList.get(mCameraResListMode).height + String.format(" (%1.2f:1)",ratio), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		); // setOnClickListener
		// -----------------------------------------------------

		imgView_Thumbnail = findViewById(R.id.thumbnail);
		imgView_Thumbnail.setImageDrawable(null);
		imgView_Thumbnail.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// With a saved file this opens that file in a viewer; before any save it
						// starts a generic image chooser.
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						if (gPictureFile != null) {
							intent.setDataAndType(Uri.fromFile(gPictureFile), "image/*");
							startActivityForResult(intent, GALLERY_PICTURE);
						} else {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setType("image/*");
							startActivityForResult(intent, GALLERY_PICTURE);
						}
					}
				}
		);
	} // onCreate


	/**
	 * Returns the id of the first back-facing camera in id order, or -1 when there is none;
	 * onResume passes the result straight to Camera.open.
	 */
	private int findBackFacingCamera() {
		int cameraId = -1;
		// Search for the back facing camera
		// get the number of cameras
		int numberOfCameras = Camera.getNumberOfCameras();
		// for every camera check
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG,"onResume() called");

		if (SettingsPermission) {
			// The wake lock is taken only with settings access.
			if (mWakeLock != null) mWakeLock.acquire();
		}

		if (SensorPermission) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}
		if (LocationPermission){
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}

		// Without permission the request dialog is shown and nothing is opened; the activity
		// resumes after the dialog closes, and this check passes then if access was granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestCameraPermission();
			Log.e(TAG,"Had to ask for Camera Permission??");
		}
		else {
			try {
				gCamera = Camera.open(findBackFacingCamera());
			} catch (Exception e) {
				Log.e("Error", "Cannot open camera.");
				e.printStackTrace();
			}
			// Busy or missing: nothing more to set up, and the next resume tries again.
			if (gCamera == null) return;

			// The preview starts before the parameters below are applied.
			gCamera.startPreview();
			gPreviewActive = true;

			gParameters = gCamera.getParameters();
			// Exposure limits
			gExposureStep = gParameters.getExposureCompensationStep();
			gExposureMax = gParameters.getMaxExposureCompensation();
			gExposureMin = gParameters.getMinExposureCompensation();
			gExposure = gParameters.getExposureCompensation();
			// Exposure counts as supported only with a range of at least 2 and a positive step, so
			// a camera that reports 0, 0 and 0.0 leaves both exposure buttons fixed.
			if ((gExposureMax - gExposureMin) < 2 || (gExposureStep <= 0)) {
				gExposureSupported = false;
			}
			else gExposureSupported = true;

			// On the models that DeviceExceptions overrides, its list stands for the camera's.
			String buffer = gISOoverride ? TextUtils.join(",", gISOmodes) : gParameters.get("iso-values");
			// Upper-cased and split on commas, so "auto,100,200" becomes AUTO, 100 and 200.
			if (buffer != null)	gISOmodes = buffer.toUpperCase().split(",");
			else {
				gISOmodes = null;
				// Hide the ISO button and title if not available
				btn_ISOmode.setVisibility(View.INVISIBLE);
				title_ISOmode.setVisibility(View.INVISIBLE);
			}

			deNoiseModes = gParameters.get("denoise-values");

			gParameters.set("mode","m");
			gParameters.set("preview-format", "yuv420sp");  // NV21 = default if unset

			// ----------------------------------
			// --- Get Supported Camera Sizes ---
			mCameraResList = gParameters.getSupportedPictureSizes();
			// Keeps the index of the largest pixel count. After the first pass, gMaxResolution
			// already holds the largest size, so later resumes keep the earlier index, including
			// one the user picked.
			for (int m = 0; m < mCameraResList.size(); m++) {
				long pixelCount = mCameraResList.get(m).width * mCameraResList.get(m).height;
				if (pixelCount > gMaxResolution) {
					gMaxResolution = pixelCount;
					mCameraResListMode = m;
				}
			}
			gParameters.setPictureSize(mCameraResList.get(mCameraResListMode).width, mCameraResList.get(mCameraResListMode).height);
			float ratio = (float)mCameraResList.get(mCameraResListMode).width /
					mCameraResList.get(mCameraResListMode).height;
			// Same icon choice as the resolution label click.
			if (ratio > 1.7) {
				btn_ResRatio.setImageResource(R.drawable.ic_crop_16_9_white_48dp);
			}
			else if (ratio > 1.1) {
				btn_ResRatio.setImageResource(R.drawable.ic_crop_3_2_white_48dp);
			}
			else btn_ResRatio.setImageResource(R.drawable.ic_crop_square_white_48dp);
			// ------------------------------------------

			// There should be a check for this being supported!
			gParameters.set("sharpness", 0);
			// Maximum JPEG quality, flash and antibanding off and matrix metering are applied on
			// every resume; the denoise state carries over from the toggle.
			gParameters.setJpegQuality(100);
			gParameters.setFlashMode("off");
			gParameters.setAntibanding("off");
			gParameters.set("metering", "matrix");
			if (deNoiseMode == true) {
				gParameters.set("denoise", "denoise-on");
			}
			else {
				gParameters.set("denoise", "denoise-off");
			}

			// Each resume sets continuous-picture focus when it is supported or forced, which
			// matches gFocusMode 1.
			if (gParameters.getSupportedFocusModes().contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ||
					gForcedAdvFeatures) {
				gParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				btn_FocusMode.setImageResource(R.drawable.ic_crop_din_white_36dp);
				gFocusMode = 1;
			}

			if (gRotation_offset != 0) gCamera.setDisplayOrientation(gRotation_offset);

			try {
				// setParameters can throw when the camera rejects a value; the failure is logged
				// and onResume carries on.
				gCamera.setParameters(gParameters);
			} catch (Exception e) {
				Log.e(TAG, "Error in onResume(setParameters): " + e.getMessage());
			}

			// ------------------------------------------ Remember screen brightness setting
			if (SettingsPermission) {
				try {
					// The previous mode and level are stored before forcing manual brightness at
					// full 255, so that onPause can put them back.
					gScreenBrightness_Mode_prev = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

					gScreenBrightness_prev = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
					gScreenBrightness = 255;
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, gScreenBrightness);
				} catch (Settings.SettingNotFoundException e) {
					Log.e("Error", "Cannot access system brightness");
					e.printStackTrace();
				}
			}

			// The overlays are initialized only once the camera and its parameters exist.
			mPreview.initialize();
			mFocus.initialize(true);

			// ------------------------------------------ Sensors can fail without permission
			if (SensorPermission)
				mSensors.initialize(mSensorManager, btn_MotIndicator);

			if (LocationPermission) {
				mGeoLocation.initialize(mLocationManager, btn_Location);
				mGeoLocation.getLastKnownGeoLocation(mLocationManager);
			}
			gSymbologyRedraw = true;
		}
	}

	@Override
	protected void onPause() {
		Log.v(TAG,"onPause() called");
		mWakeLock.release();

		if (LocationPermission)
			mGeoLocation.removeUpdates();

		if (SensorPermission)
			mSensors.removeUpdates();

		// Only what onResume saved, which it does once the camera is open.
		if (SettingsPermission && gCamera != null) {
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, gScreenBrightness_prev);
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, gScreenBrightness_Mode_prev);
		}

		// Overlay redraws stop and the preview is marked inactive before the camera is released,
		// so a shutter press cannot fire on a released camera.
		gSymbologyRedraw = false;

		gPreviewActive = false;
		releaseCamera();
		super.onPause();
	}


	/** Check if this device has a camera */
	private boolean hasCamera(Context context) {
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	private void requestCameraPermission() {
		// Asked on every resume without it, also after a denial; no rationale is shown.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
	}

	/** Create a file that is referred to by gPictureFile */
	private static File getOutputMediaFile(){
		// To be safe, we should check that the SDCard is mounted using Environment.getExternalStorageState() before doing this.
		String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		String DIRECTORY = DCIM + "/Camera";
		File mediaStorageDir = new File( DIRECTORY );
		// This location works best if you want the created images to be shared between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if ( ! mediaStorageDir.exists() ){
			// Returns null when the directory cannot be made; SavePhotoTask then reports the
			// storage error.
			if ( ! mediaStorageDir.mkdirs() ){
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The name is the local time to the second plus .jpg.
		File mediaFile = new File( mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg" );
		return mediaFile;
	}

	private void galleryAddPic(File pictureFile) {
		// Broadcasts a media-scan request so the gallery indexes the new file.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(pictureFile);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	/**
	 * Receives the JPEG bytes from the camera; SavePhotoTask runs the file and EXIF writes off the
	 * main thread.
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			new SavePhotoTask().execute( data );
		}
	}; // PictureCallback

	/**
	 * Frees the previous thumbnail bitmap, then decodes the JPEG at 1/32 scale, so a 4000x3000
	 * shot becomes about 125x94, and crops it to fill the view. Null data leaves the thumbnail
	 * unchanged.
	 */
	private void showThumbnail( byte[] data ) {
		if (data != null) {
			Drawable drawableBM = imgView_Thumbnail.getDrawable();
			if (drawableBM != null) {
				// This view only ever holds null or a BitmapDrawable set below, so the cast holds.
				Bitmap bm = ((BitmapDrawable) drawableBM).getBitmap();
				bm.recycle();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inSampleSize = 32;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			Drawable myDrawable = new BitmapDrawable(getResources(), bitmap);
			imgView_Thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgView_Thumbnail.setImageDrawable(myDrawable);
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the main thread around doInBackground. doInBackground
	 * restarts the preview, writes the file and its EXIF tags, asks for a media scan and returns
	 * "success" or null.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {

		private byte[] photoData;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fileWriterActive = true;
			imgView_FileWriter.setImageResource(R.drawable.ic_sd_storage_white_24dp);
			imgView_FileWriter.setVisibility(View.VISIBLE);
			// Both are cleared so the thumbnail click cannot open an old file during this save,
			// and so a failed save shows no thumbnail.
			gPictureFile = null;
			photoData = null;
		}

		@Override
		protected String doInBackground(byte[]... data) {
			gPictureFile = getOutputMediaFile();
			if ( gPictureFile == null ) {
				Log.e( TAG, "Error creating media file; check storage permissions." );
				return null;
			}
			fileName = gPictureFile.getName();
			photoData = data[0];
			try {
				// The preview restarts before the write so the viewfinder comes back during the
				// save; fileWriterActive still blocks the shutter until onPostExecute.
				gCamera.startPreview();
				gPreviewActive = true;
			} catch (Exception e) {
				Log.e(TAG, "Error in SavePhotoTask(startPreview): " + e.getMessage());
			}
			try {
				// uses external storage requiring android.permission.WRITE_EXTERNAL_STORAGE
				try (FileOutputStream outStream = new FileOutputStream( gPictureFile )) {
					outStream.write( photoData );
				}
				// Set EXIF rotation
				try {
					String filePath = gPictureFile.getAbsolutePath();
					ExifInterface exif = new ExifInterface(filePath);

					String orientString = String.valueOf(Macros.EXIForientation(gRotation+gRotation_offset));
					// Add other tags and save
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientString);

					if (LocationPermission) {
						if ((isGPSEnabled || isCELEnabled) && gLocation != null) {
							exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GeoLocation.getLatGeoCoordinates(gLocation));
							exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GeoLocation.getLatGeoReference(gLocation));
							exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GeoLocation.getLonGeoCoordinates(gLocation));
							exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GeoLocation.getLonGeoReference(gLocation));
							Log.v(TAG, "getLatGeoCoordinates " + GeoLocation.getLatGeoCoordinates(gLocation));
							Log.v(TAG, "getLonGeoCoordinates " + GeoLocation.getLonGeoCoordinates(gLocation));
							// The GPS date and time come from the time of the fix, not the capture
							// time.
							Date date = new Date(gLocation.getTime());
							SimpleDateFormat sdf = new SimpleDateFormat("HH");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));  // GPS time is UTC
							String gpsHours = sdf.format(date);
							sdf.applyPattern("mm");  // the time zone stays UTC
							String gpsMinutes = sdf.format(date);
							sdf.applyPattern("ss");
							String gpsSeconds = sdf.format(date);
							// ExifInterface takes the GPS time as hh:mm:ss and stores it as rationals
							String gpsDateTime = gpsHours + ":" + gpsMinutes + ":" + gpsSeconds;
							exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsDateTime);
							sdf.applyPattern("yyyy:MM:dd");  // GPS date is separated by colons
							gpsDateTime = sdf.format(date);
							exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDateTime);
							long altitude = Math.round(gLocation.getAltitude());
							// Rounded to whole metres, so 123.6 becomes "124/1"; below sea level the
							// reference is 1 and the value positive.
							exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Long.toString(Math.abs(altitude)) + "/1");
							exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude < 0 ? "1" : "0");
							// For example "Location.Accuracy: 12.5m".
							String accuracyComment = "Location.Accuracy: " + gLocation.getAccuracy() + "m";
							try {
								// Encoded for the UserComment tag by Macros; if encoding fails,
								// only this tag is dropped.
								String userComment = Macros.stringToUserComment(accuracyComment);
								exif.setAttribute(ExifInterface.TAG_USER_COMMENT, userComment);
							} catch (Exception e) {
								Log.e(TAG, "Failed to encode UserComment", e);
							}
						}
					}

					// Some other custom tags as an example
					exif.setAttribute(ExifInterface.TAG_SOFTWARE, "ProCamera " + pInfo.versionName);
					// Under the EXIF standard these mean normal contrast, normal saturation and
					// soft sharpness.
					exif.setAttribute(ExifInterface.TAG_CONTRAST, "00");
					exif.setAttribute(ExifInterface.TAG_SATURATION, "00");
					exif.setAttribute(ExifInterface.TAG_SHARPNESS, "01");

					// Rewrites the file with the tags set above.
					exif.saveAttributes();
				}
				catch (IOException e) {
					Log.e(TAG, "Exif write error");
				}
				galleryAddPic(gPictureFile); // add EXIF tags before adding to gallery

			} catch (FileNotFoundException e) {
				Log.e(TAG, "Failed to write data (FileNotFoundException)", e);
				return null;
			} catch (IOException e) {
				Log.e(TAG, "Failed to write data (IOException)", e);
				return null;
			}
			// A write error returns null like a null file, so onPostExecute shows the storage error.
			return "success";
		} // String form doInBackground

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Success hides the storage icon and shows the thumbnail. Failure swaps in an alert
			// icon that stays visible until a later save succeeds.
			if ("success".equals(result)) {
				Toast toast = Toast.makeText(mainContext, "Picture saved: " + fileName, Toast.LENGTH_LONG);
				toast.show();
				imgView_FileWriter.setVisibility(View.INVISIBLE);
				showThumbnail(photoData);
			} else {
				Toast toast = Toast.makeText(mainContext,"Error creating media file; check storage permissions.",Toast.LENGTH_LONG);
				toast.show();
				imgView_FileWriter.setImageResource(R.drawable.ic_sim_card_alert_white_24dp);
				imgView_FileWriter.setVisibility(View.VISIBLE);
			}
			// Cleared in both cases so the shutter works again.
			fileWriterActive = false;
		} // void form onPostExecute
	} // SavePhotoTask

	/**
	 * Stops the preview, detaches the preview callback and releases the camera. Setting gCamera to
	 * null makes the other handlers' null checks return early until onResume opens it again.
	 */
	private void releaseCamera(){
				if(gCamera != null){
					gPreviewActive = false;
					gCamera.stopPreview();
					gCamera.setPreviewCallback(null);
					gCamera.release();
					gCamera = null;
				}
	}
}  // End of class

/*
 * Picks a device location for the camera, reports it through ProCamera's static fields, and turns
 * a Location into the text used for Exif GPS tags. initialize must run first: it stores the
 * LocationManager and the icon button that the other instance methods use, registers this object
 * for GPS and network updates, and sets ProCamera's provider and permission flags. After that,
 * getLastKnownGeoLocation and onLocationChanged both write ProCamera.gLocation, and displayGPSicon
 * shows the state on the button. The static formatters accept null and fall back to zero or to
 * N/E. removeUpdates unregisters the listener.
 */
package com.evrorex.procamera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GeoLocation extends Activity implements LocationListener {

	private static final String TAG = "GeoLocation";

	/**
	 * Best cached fix found by getLastKnownGeoLocation. These are static, so a result from an
	 * earlier call carries over and competes with later ones. Float.MAX_VALUE in bestAccuracy
	 * means no fix has yet passed the recent-fix branch.
	 */
	public static long bestTime = 0;
	public static float bestAccuracy = Float.MAX_VALUE;
	public static Location bestResult = null;

	/**
	 * Passed with MIN_UPDATE_DISTANCE to requestLocationUpdates for each provider, and the age
	 * below which getLastKnownGeoLocation counts a fix as recent.
	 */
	private static final long MIN_UPDATE_TIME = 60000; // 1 min
	/**
	 * onLocationChanged accepts a new fix only when it is more accurate than this.
	 */
	private static final long ACCURACY_THRESHOLD = 200; // metres

	private static final long MIN_UPDATE_DISTANCE = 10; // metres

	private static Location mLocationGPS = null;
	private static Location mLocationNet = null;
	private static long minTime = 0;

	private LocationManager mLocationManager;

	private ImageButton mCamGPS;

	/**
	 * Each provider has its own try, so a SecurityException for GPS still lets the network
	 * provider register, and the reverse. Both flags start true and are cleared only by their own
	 * catch.
	 */
	public void initialize(LocationManager locationManager, ImageButton camGPS) {
		Log.v(TAG, "initialize...");

		mLocationManager = locationManager;
		mCamGPS = camGPS;

		ProCamera.isGPSEnabled = true;
		ProCamera.isCELEnabled = true;

		try {
			mLocationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
		} catch (SecurityException e) {
			ProCamera.isGPSEnabled = false;
			Log.v(TAG, "Error with initialization of GPS location services.");
		}

		try {
			mLocationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
					MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, this);
		} catch (SecurityException e) {
			ProCamera.isCELEnabled = false;
			Log.v(TAG, "Error with initialization of A-GPS location services.");
		}

		// Only when both providers fail is location marked unavailable. Otherwise the icon is
		// shown steady, with no blink, because the delay is 0.
		if (!ProCamera.isGPSEnabled && !ProCamera.isCELEnabled) {
			mCamGPS.setImageResource(R.drawable.ic_location_off_white_18dp);
			ProCamera.LocationPermission = false;
		} else {
			mCamGPS.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// TODO: Add action on GeoLocation anchor click
				}
			});
			displayGPSicon(Color.WHITE, 0, R.drawable.ic_location_on_white_18dp);
		}

	}

	/**
	 * On Android M and later only ACCESS_COARSE_LOCATION is checked. A denial clears gLocation and
	 * the permission flag and returns before any provider is read. mCamGPS must already be set by
	 * initialize.
	 */
	public void getLastKnownGeoLocation(LocationManager locationManager) {
		if (locationManager != null) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					ContextCompat.checkSelfPermission(ProCamera.mainContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
				ProCamera.gLocation = null;
				ProCamera.LocationPermission = false;
				mCamGPS.setImageResource(R.drawable.ic_location_off_white_18dp);
				Log.v(TAG, "getLastKnownGeoLocation(): DENIED");
				return;
			}

			List<String> matchingProviders = locationManager.getAllProviders();
			/*
			loop through all providers and check the timestamp and accuracy of the last known location;
			keep the most accurate one newer than MIN_UPDATE_TIME, otherwise fall back to the newest one
			*/
			for (String provider: matchingProviders) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location == null) continue;
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				long age = System.currentTimeMillis() - time;

				// The first branch keeps the most accurate fix younger than MIN_UPDATE_TIME. The
				// second applies only while no fix has passed the first, and then keeps the newest.
				if (age < MIN_UPDATE_TIME && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (age > MIN_UPDATE_TIME && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}

			// With no usable fix, ProCamera.gLocation is left as it was.
			if (bestResult == null) {
				Log.v(TAG, "getLastKnownGeoLocation: NOT UPDATED");
				return;
			}
			ProCamera.gLocation = bestResult;
			// The icon blinks for 5 s to signal a new fix. The log timestamp uses the device's
			// default time zone.
			displayGPSicon(Color.WHITE, 5000, R.drawable.ic_location_on_white_18dp);

			Date date = new Date(bestResult.getTime());
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time_stamp = dateFormat.format(date);
			Log.v(TAG, "Provider: " + bestResult.getProvider());
			String sLatitude = "Latitude: " + bestResult.getLatitude();
			Log.v(TAG, sLatitude);
			String sLongitude = "Longitude: " + bestResult.getLongitude();
			Log.v(TAG, sLongitude);
			String sAccuracy = "Accuracy: " + bestResult.getAccuracy();
			Log.v(TAG, sAccuracy);
			String sTime = "Time: " + time_stamp;
			Log.v(TAG, sTime);
			Log.v(TAG, "getLastKnownGeoLocation: UPDATED");

		}
	}

	/**
	 * The first fix ever received becomes gLocation even if it has no accuracy, so that the
	 * comparison below has a time to compare against.
	 */
	public void onLocationChanged(Location location) {

		if (ProCamera.gLocation == null) {
			ProCamera.gLocation = location;
		}

		// Fixes without an accuracy value are logged and then ignored.
		if (!location.hasAccuracy()) {
			Log.v(TAG, "Location Data Unreliable (" + location.getProvider() + ")");
			return;
		}

		// Replacement needs both conditions. Example: current fix at 10:00:00, new fix at 10:00:30
		// with 50 m is taken; the same fix with 250 m is only logged.
		if (location.getAccuracy() < ACCURACY_THRESHOLD
				&& location.getTime() > ProCamera.gLocation.getTime()) {
			ProCamera.gLocation = location;
			displayGPSicon(Color.WHITE, 5000, R.drawable.ic_location_on_white_18dp);
		}

		Date date = new Date(location.getTime());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time_stamp = dateFormat.format(date);

		Log.v(TAG, "onLocationChanged: UPDATED");
		Log.v(TAG, "Provider: " + location.getProvider());
		String sLatitude = "Latitude: " + location.getLatitude();
		Log.v(TAG, sLatitude);
		String sLongitude = "Longitude: " + location.getLongitude();
		Log.v(TAG, sLongitude);
		String sAccuracy = "Accuracy: " + location.getAccuracy();
		Log.v(TAG, sAccuracy);
		String sTime = "Time: " + time_stamp;
		Log.v(TAG, sTime);
	}

	// Get the GPS information in Exif format
	public static String getLatGeoCoordinates(Location location) {
		String sGeoPhoto = null;
		if (location == null) {
			sGeoPhoto = "0/1,0/1,0/1000";
			return sGeoPhoto;
		}

		double dGeoLatitude = location.getLatitude();

		double latAbs = Math.abs(dGeoLatitude);
		int latDeg = (int) Math.floor(latAbs);

		double remain = (latAbs - latDeg) * 60.0;
		int latMin = (int) Math.floor(remain);

		long latSec = Math.round((latAbs - (latDeg+latMin/60.0))*3600000);

		sGeoPhoto = latDeg + "/1," + latMin + "/1," + latSec + "/1000";

		return sGeoPhoto;
	}

	/**
	 * Same split as getLatGeoCoordinates, applied to longitude. The hemisphere comes from
	 * getLonGeoReference.
	 */
	public static String getLonGeoCoordinates(Location location) {
		String sGeoPhoto = null;
		if (location == null) {
			sGeoPhoto = "0/1,0/1,0/1000";
			return sGeoPhoto;
		}

		double dGeoLongitude = location.getLongitude();

		double lonAbs = Math.abs(dGeoLongitude);
		int lonDeg = (int) Math.floor(lonAbs);

		double remain = (lonAbs - lonDeg) * 60.0;
		int lonMin = (int) Math.floor(remain);

		long lonSec = Math.round((lonAbs - (lonDeg+lonMin/60.0))*3600000);

		sGeoPhoto = lonDeg + "/1," + lonMin + "/1," + lonSec + "/1000";

		return sGeoPhoto;
	}

	/**
	 * Zero counts as north, and null also gives N.
	 */
	public static String getLatGeoReference(Location location) {
		String sGeoLat = null;
		if (location == null) {
			sGeoLat = "N";
			return sGeoLat;
		}

		if (location.getLatitude() < 0.0d){
			sGeoLat = "S";
		} else {
			sGeoLat = "N";
		}

		return sGeoLat;

	}

	/**
	 * Zero counts as east, and null also gives E.
	 */
	public static String getLonGeoReference(Location location) {
		String sGeoLon = null;
		if (location == null) {
			sGeoLon = "E";
			return sGeoLon;
		}

		if (location.getLongitude() < 0.0d) {
			sGeoLon = "W";
		} else {
			sGeoLon = "E";
		}

		return sGeoLon;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Only the GPS provider changes the flag and icon. Network provider events are ignored here
	 * and in onProviderDisabled.
	 */
	public void onProviderEnabled(String provider) {

		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			ProCamera.isGPSEnabled = true;
			displayGPSicon(Color.WHITE, 0, R.drawable.ic_location_on_white_18dp);
		}

	}

	public void onProviderDisabled(String provider) {

		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			ProCamera.isGPSEnabled = false;
			// The grey tint together with the off icon marks GPS as disabled.
			displayGPSicon(Color.LTGRAY, 0, R.drawable.ic_location_off_white_18dp);
		}

	}

	/**
	 * An animateDelay above 0 blinks the icon:
	 * alpha goes 1 to 0 over 350 ms, reversing endlessly, until the Handler clears it after
	 * animateDelay ms. new Handler() binds to the calling thread's Looper, so that thread must
	 * have one.
	 */
	private void displayGPSicon(int filterColor, int animateDelay, int imgResource) {

		// Image and tint are set before the branch, so a call with delay 0 still updates the icon
		// without animating it.
		mCamGPS.setImageResource(imgResource);
		mCamGPS.setColorFilter(filterColor);

		if (animateDelay > 0) {
			AlphaAnimation blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
			blinkAnimation.setDuration(350);
			blinkAnimation.setInterpolator(new LinearInterpolator());
			blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
			blinkAnimation.setRepeatMode(Animation.REVERSE);

			mCamGPS.setImageResource(imgResource);
			mCamGPS.setColorFilter(filterColor);
			mCamGPS.startAnimation(blinkAnimation);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mCamGPS.clearAnimation();
				}
			}, animateDelay);
		}

	}

	/**
	 * Skipped when location was never granted or initialize never ran. On Android M and later it
	 * is also skipped when coarse permission has since been revoked. Otherwise removeUpdates(this)
	 * drops this listener's registrations for both providers.
	 */
	public void removeUpdates() {

		Log.v(TAG, "removeUpdates()");

		if (ProCamera.LocationPermission && mLocationManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					ContextCompat.checkSelfPermission(ProCamera.mainContext,
							android.Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
			} else {
				mLocationManager.removeUpdates(this);
			}
		}
	}

} // end class

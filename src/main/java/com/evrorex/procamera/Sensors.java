/*
 * Sits between the device sensors and one camera-motion button. After initialize registers for
 * accelerometer and gyroscope events, each event is low-pass filtered through Macros.lowPass.
 * Accelerometer data sets the shared ProCamera.gRotation, unless rotation is locked, and both
 * sensors switch the button icon between a shake and a steady state. The button itself toggles the
 * lock, and removeUpdates unregisters both listeners.
 */
package com.evrorex.procamera;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class Sensors extends Activity implements SensorEventListener{
private static final String TAG = "Sensors"; 

	private SensorManager mSensorManager;
	private Sensor mAcc;
	private Sensor mGyro;
	
	private boolean mRotationLock = false;
	private ImageButton mCamMotion;

    /**
     * Gyroscope rates are in rad/s, so a filtered rate above 0.02 on any axis counts as movement.
     */
    private static final float ROTATION_THRESHOLD = 0.02f;
    /**
     * Change in the acceleration magnitude, in m/s², between checks that counts as a shake.
     */
    private static final float SHAKE_THRESHOLD = 0.55f;
    private static final int WAIT_TIME_MS = 500;
    
    private long lastUpdate_Accel = 0;
    /**
     * Starting at zero, the filter's first smoothed magnitudes climb from about 2.45 toward 9.81.
     * Early readings can therefore exceed the shake threshold until the filter settles.
     */
    private float[] filt_Accel = {0,0,0};
    private float prev_Accel = 9.81f;
    
    private long lastUpdate_Gyro = 0;
    private float[] filt_Gyro = {0,0,0};

    /**
     * Static, so the last applied rotation is kept across instances and serves as the fallback in
     * the dead zones.
     */
    private static int old_rotation = 0;
    
    private boolean mAccelStatusOverride = false;
    
	public void initialize(SensorManager sensorManager, ImageButton camMotion){
		Log.v(TAG, "initialize...");
		// On one device model matched by Build.MODEL, unreliable-accuracy events are not treated
		// as unreliable, so its readings are still processed.
		if(Build.MODEL.toLowerCase().equals("sm-t320")){
			mAccelStatusOverride = true;
		}
		// Retrieve a reference to the system sensor manager 
		mSensorManager = sensorManager;
		mAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mGyro= mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		mSensorManager.registerListener(this, mAcc , SensorManager.SENSOR_DELAY_NORMAL);      
		mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_UI);
		// Toggle the lock screen mode
		mCamMotion = camMotion;
		// While locked, displayOrientation is skipped, so gRotation keeps its last value; the
		// dark-gray tint marks the locked state.
		mCamMotion.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(final View v){
				if(mRotationLock){
					mRotationLock = false;
					mCamMotion.setColorFilter(null);
				}
				else{
					mRotationLock = true;
					mCamMotion.setColorFilter(Color.DKGRAY);
				}
			}

		});		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event){
		// Retrieve sensor accuracy
		if(event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE && !mAccelStatusOverride){
			Log.v(TAG, "Sensor Status: UNRELIABLE ("+event.sensor.getType()+")");
			if(mCamMotion.getVisibility() == View.VISIBLE){
				mCamMotion.setVisibility(View.INVISIBLE);
			}
		}
		else{
			if(mCamMotion.getVisibility() != View.VISIBLE){
				mCamMotion.setVisibility(View.VISIBLE);
			}
	        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	        	// Smooth and display the orientation values
	        	filt_Accel = Macros.lowPass( event.values.clone(), filt_Accel );
	        	if(!mRotationLock)displayOrientation(filt_Accel);
	        	// Check whether or not the camera got shaked
	        	checkLinearShake(filt_Accel);
	        }
	        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
	        	// Smooth the rotation out and check whether shake occured
	        	filt_Gyro = Macros.lowPass( event.values.clone(), filt_Gyro );
				checkAttitudeShake(filt_Gyro);
	        }
		}
	}
	
	private void displayOrientation(float[] values){
    	float x = values[0];
    	float y = values[1];
    	// atan2(x, y) gives the angle of gravity in the screen plane. In portrait, y ≈ 9.8 and x ≈
    	// 0 give 0°, which normalize maps to 270.
    	ProCamera.gRotation = (int) (Math.atan2(x,y) / Macros.DEG2RAD);
    	ProCamera.gRotation = normalize(ProCamera.gRotation);
    	// -1 means the angle is in a dead zone between two orientation sectors, so the previous
    	// rotation is kept.
    	if(ProCamera.gRotation == -1){
    		// This is needed to avoid jaggling to current rotation
    		ProCamera.gRotation = old_rotation;
    	}
    	else if(ProCamera.gRotation != old_rotation){
    		if(mCamMotion!=null){
    			mCamMotion.clearAnimation();
    	        // Animates from 0 up to the new angle rather than from the previous one.
    	        ObjectAnimator anim = ObjectAnimator.ofFloat(mCamMotion, "rotation", 0f, ProCamera.gRotation);
    	        anim.start();
    		}
    		old_rotation = ProCamera.gRotation;
    	}
	}
	
	private void checkLinearShake(float[] values){
		float x = values[0];
    	float y = values[1];
    	float z = values[2];
    	long actualTime = System.currentTimeMillis();
		
    	float acceleration = (float)Math.sqrt(x*x + y*y + z*z);
        
        // A jump counts as a shake even inside the wait time, and the new magnitude becomes the
        // reference.
        if(Math.abs(acceleration - prev_Accel) >= SHAKE_THRESHOLD) {
        	mCamMotion.setImageResource(R.drawable.ic_camera_anti_shake_36dp);
        }
        else {
        	// Within the wait time the reference acceleration is kept
        	if((actualTime - lastUpdate_Accel) < WAIT_TIME_MS) return;
        	lastUpdate_Accel = actualTime;
        	mCamMotion.setImageResource(R.drawable.ic_present_to_all_white_36dp);
        }
        prev_Accel = acceleration;
	}

    private void checkAttitudeShake(float[] values){
    	float x = values[0];
    	float y = values[1];
    	float z = values[2];
    	long actualTime = System.currentTimeMillis();
    	// Any single axis over the threshold is enough. The steady icon is restored at most once
    	// per WAIT_TIME_MS.
    	if(Math.abs(x) > ROTATION_THRESHOLD || Math.abs(y) > ROTATION_THRESHOLD || Math.abs(z) > ROTATION_THRESHOLD) {
    		mCamMotion.setImageResource(R.drawable.ic_camera_anti_shake_36dp);
    	}
    	else if( (actualTime - lastUpdate_Gyro) >= WAIT_TIME_MS){
    		lastUpdate_Gyro = actualTime;
    		mCamMotion.setImageResource(R.drawable.ic_present_to_all_white_36dp);
    	}
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy){
		
	}
	
	public void removeUpdates(){
		Log.v(TAG, "removeUpdates()");
		// Guards against a call made before initialize has set the manager.
		if (mSensorManager == null) return;
		mSensorManager.unregisterListener(this, mAcc);
		mSensorManager.unregisterListener(this, mGyro);
	}
	
	/**
	 * Sorts the atan2 angle into four 70°-wide sectors and returns the UI rotation for each. The
	 * 20° gaps between sectors return -1, for example an angle of 45.
	 */
	private int normalize(final int orientation){
		if(orientation > 55 && orientation < 125){
			return 0;
		}
		else if(Math.abs(orientation) > 145){
			return 90;
		}
		else if(orientation > -125 && orientation < -55){
			return 180;
		}
		else if(Math.abs(orientation) < 35){
			return 270;
		}
		else{
			return -1;
		}
	}
	
}

/*
 * Adjusts global ProCamera settings for certain phone models and writes device and camera
 * parameter details to a text file for debugging. `detect` compares a model string, ignoring case,
 * against fixed model lists. For each list that matches, it sets static fields on ProCamera and
 * adds one to its count. `writeDebugInfo` reads the Build constants, ProCamera.mDensity and the
 * camera's flattened parameters, and writes them out one per line.
 */
package com.evrorex.procamera;

import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceExceptions {
    private final static String TAG="DeviceExceptions";
    
 	public static int detect(String deviceModel) {

 		int exceptions=0;
 		// Lowercasing makes the match ignore case, so "Nexus 5X" and "NEXUS 5X" both match the
 		// lowercase literals; a null deviceModel throws here.
 		String model=deviceModel.toLowerCase();
		
		if (model.equals("nexus 5x")) {
			ProCamera.gRotation_offset=180;
			// The count is per matched model group, not per field changed, so the result is 0, 1
			// or 2.
			exceptions++;	
		}

        if (model.equals("sch-i535") ||      
        	    	model.equals("sgh-t999") ||
		        	model.equals("sgh-t999v") ||
		        	model.equals("sph-l710") ||
		        	model.equals("sgh-i747m") ||
		        	model.equals("gt-i9305t") ||
		        	model.equals("gt-i9305")) {
        	// These models get a fixed list of five ISO modes, and gISOmode 0 selects its first
        	// entry, "auto".
        	ProCamera.gISOoverride=true;
		    ProCamera.gISOmodes="auto,100,200,400,800".split(",");
		    ProCamera.gISOmode=0;
			exceptions++;
		}

        return exceptions;
 	}
 	
	public static void writeDebugInfo(PackageInfo pInfo, Camera camera) { 	 		

			try 
			{
			      // The folder is created under /sdcard when it is absent. The result of mkdir is
			      // ignored, so a failed create only shows up as a FileNotFoundException when the
			      // stream opens.
			      File appStorageDir = new File("/sdcard/", "ProCamera");
			      if (! appStorageDir.exists())
			      {
			          appStorageDir.mkdir();
			      }
		 		   
			    File file = new File(appStorageDir.getPath() + File.separator + "camera.prop");
			    // try-with-resources closes the stream even when a write throws partway, leaving a
			    // truncated file.
			    try (FileOutputStream stream = new FileOutputStream(file)) {
			    
			    if (pInfo!=null) {
		    		stream.write(("*** ProCamera "+pInfo.versionName+" Debug File ***\n").getBytes());
			    } else {
			    	stream.write("*** ProCamera (version undefined) Debug File ***\n".getBytes());
			    }
		        
				if (Build.BRAND!=null) {
					stream.write(("Manufacturer: " +Build.BRAND+"\n").getBytes());
				}
				if (Build.MODEL!=null) {
				    stream.write(("Build Model: " +Build.MODEL+"\n").getBytes());
				}
				if (Build.VERSION.INCREMENTAL!=null) {
				    stream.write(("Build.Version.Incremental: " +Build.VERSION.INCREMENTAL+"\n").getBytes());
				}
				if(Build.VERSION.CODENAME!=null) {
				    stream.write(("Build.Version.Codename: " +Build.VERSION.CODENAME+"\n").getBytes());
				}
				if (Build.VERSION.RELEASE!=null) {
				    stream.write(("Build.Version.Release: " +Build.VERSION.RELEASE+"\n").getBytes());
				}
				if(Build.BOOTLOADER!=null) {
					stream.write(("Bootloader: " +Build.BOOTLOADER+"\n").getBytes());
				}
				if(Build.HARDWARE!=null) {
					stream.write(("Hardware: " +Build.HARDWARE+"\n").getBytes());
				}
				if (ProCamera.mDensity>0) {
					stream.write(("Screen Density: " +ProCamera.mDensity+"\n").getBytes());
				}
				if (camera.getParameters()!=null) {
				    stream.write("*** Camera.Parameters.Flatten ****\n".getBytes());
				}

				// Flattened camera parameters are semicolon-separated key=value pairs, so swapping
				// each ';' for a newline gives one pair per line; "a=1;b=2" becomes "a=1\nb=2".
				final byte[] bytes = camera.getParameters().flatten().replace(';', '\n').getBytes();
				stream.write(bytes);
			    }
			} 
			catch (FileNotFoundException e) 
			{
				// Write failures are only logged, and the method still returns normally.
				Log.e(TAG,"Failed to write debug data (FileNotFoundException)",e);
			} 
			catch (IOException e) 
			{				
				Log.e(TAG,"Failed to write debug data (IOException)",e);
			}
	}
}

/*
 * A view group that turns a tap on the preview into a camera focus and metering area, then briefly
 * outlines the tapped spot. `onTouchEvent` maps the tap into the camera's -1000..1000 area space,
 * and `doTouchFocus` writes the area into ProCamera.gParameters and starts autofocus. Two delayed
 * handlers then switch the FocusSpotDisplay outline from green to white and finally clear it.
 * ProCamera.gFocusLocChanged acts as a shared lock: it is set once a request goes out, cleared
 * 1200 ms later, and taps are ignored while it is set. `initialize` must be called with an open
 * ProCamera.gCamera before any tap takes effect.
 */
package com.evrorex.procamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FocusSelection extends ViewGroup implements SurfaceHolder.Callback {
    private static final int FOCUS_AREA_SIZE= 300;
    private final static String TAG="FocusSelection";
    
	/**
	 * Not added as a child view; `onDraw` has it paint directly onto this view's canvas.
	 */
	private FocusSpotDisplay mFocusSpotDisplay;
	private boolean listenerSet=false;
    private boolean drawingViewSet=false;
    private Rect touchRect;

    public FocusSelection(Context context, SurfaceView sv) {
        super(context);

        // create Focus spot display
        mFocusSpotDisplay = new FocusSpotDisplay(context);
        // A ViewGroup skips onDraw by default, so this flag must be cleared for the outline to
        // appear.
        setWillNotDraw(false);
    }

    /**
     * With no open camera this returns early and taps stay disabled; otherwise touchFocus decides
     * whether taps are handled.
     */
    public void initialize(boolean touchFocus) {
        if (ProCamera.gCamera==null) {
        		return;
        }
       	listenerSet=touchFocus;
       	requestLayout();
    	drawingViewSet=true;
    }


    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
 		if (ProCamera.gPreviewActive) {
			mFocusSpotDisplay.drawAsset(canvas);
		}
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
	}

	public boolean onTouchEvent(MotionEvent event) {
		
    	// A tap counts only when touch focus is enabled, no earlier request is pending, and the
    	// focus mode is neither 0 nor 3.
    	if (listenerSet && !ProCamera.gFocusLocChanged && ProCamera.gFocusMode != 0 && ProCamera.gFocusMode != 3) {
        	if ( event.getAction() == MotionEvent.ACTION_DOWN )	{
	            float x = event.getX();
	            float y = event.getY();
	            // A 200 px square in view pixels, centred on the touch point.
	            touchRect=new Rect((int)(x-100),(int)(y-100),(int)(x+100),(int)(y+100));
	            
	            // Maps view pixels into -1000..1000: on a 1080 px wide view, a left edge at x=440
	            // becomes 440*2000/1080-1000 = -186.
	            Rect targetFocusRect = new Rect(
		                touchRect.left * 2000/this.getWidth() - 1000,
		                touchRect.top * 2000/this.getHeight() - 1000,
		                touchRect.right * 2000/this.getWidth() - 1000,
		                touchRect.bottom * 2000/this.getHeight() - 1000);
	            // Camera areas lie within -1000..1000, so a box at the view's edge is cut there.
	            targetFocusRect.intersect(-1000, -1000, 1000, 1000);
	            
	            Log.d(TAG, "event.getX() "+x);
	            Log.d(TAG, "event.getY() "+y);
	            Log.d(TAG, "touchRect.left "+touchRect.left);
	            Log.d(TAG, "touchRect.top "+touchRect.top);
	            Log.d(TAG, "touchRect.right "+touchRect.right);
	            Log.d(TAG, "touchRect.bottom "+touchRect.bottom);
	            Log.d(TAG, "ProCamera.mDensity "+ProCamera.mDensity);
	            // Taps whose square comes too close to the left, right or top edge, measured in
	            // density units, are ignored entirely.
	            if (touchRect.left>=40*ProCamera.mDensity &&
	            	touchRect.right<=570*ProCamera.mDensity &&
	            	touchRect.top>=16*ProCamera.mDensity) {
            	   doTouchFocus(targetFocusRect);
            	   if (drawingViewSet) {
            		   mFocusSpotDisplay.setHaveTouch(mFocusSpotDisplay.GRN_RECT,touchRect);
            		   invalidate(); 
            		   // show which focus pt is used ...
            		   Handler handlerA = new Handler();
            		   // 200 ms after the green outline appears, the same square turns white.
            		   handlerA.postDelayed(new Runnable() {
            		      public void run() {
            		    	  mFocusSpotDisplay.setHaveTouch(mFocusSpotDisplay.WHT_RECT,touchRect);
            		    	  invalidate(); 
            		      }
            		   }, 200);
            		   Handler handlerB = new Handler();            		   
            		   // After 1200 ms the outline is cleared and the lock is released, so the
            		   // next tap is accepted.
            		   handlerB.postDelayed(new Runnable() {
           		   	      public void run() {
   		   	      	    	  mFocusSpotDisplay.setHaveTouch(mFocusSpotDisplay.NO_RECT,new Rect(0,0,0,0));
   		   	      	    	  ProCamera.gFocusLocChanged=false;
           		    	  	  invalidate(); 
           		   	      }
           		   	   }, 1200);
                   }                  
            	}	            	
        	} // end if event.getAction
    	}
    	// Returning false declines the gesture, so this view receives each ACTION_DOWN but not the
    	// move or up events that follow it.
    	return false;
	}
	
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is laid out, and only when the bounds have changed.
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);
            final int width = r - l;
            final int height = b - t;
            final int previewWidth = width;
            final int previewHeight = height;

            // The preview size equals the view size, so both products are equal and the else
            // branch runs; there scaledChildHeight equals height and the child fills the view.
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0,
                    (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2,
                    width, (height + scaledChildHeight) / 2);
            }
            Log.d(TAG,"width: "+width);
            Log.d(TAG,"height: "+height);
            Log.d(TAG,"scaledChildWidth: "+previewWidth * height / previewHeight);
            Log.d(TAG,"scaledChildHeight: "+previewHeight * width / previewWidth);
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){
        
        // On success, autofocus is cancelled through the shared camera; on failure nothing is
        // done.
        public void onAutoFocus(boolean success, Camera camera) {
            if (success){
                ProCamera.gCamera.cancelAutoFocus();
            }
        }};

    public void doTouchFocus(Rect tfocusRect) {

   	   // Repeats the lock check so that direct callers cannot stack requests either.
   	   if (!ProCamera.gFocusLocChanged) {
	    	try {
	            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
	            ProCamera.gCamera.getParameters();
	            // Mode 1 is switched to mode 2, with FOCUS_MODE_AUTO, centre metering and the
	            // matching button icon, before the tapped area is applied.
	            if (ProCamera.gFocusMode==1) {
	            	ProCamera.gFocusMode=2;
	                ProCamera.btn_FocusMode.setImageResource(R.drawable.ic_crop_free_white_36dp);
		            ProCamera.gParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		            ProCamera.gParameters.set("metering", "center");
		            CameraPreview.gSymbologyRedraw=true;
	            }
	            if (ProCamera.gParameters.getMaxNumFocusAreas() > 0) {
	                // Weight 1000 is the top of the Camera.Area weight range of 1 to 1000.
	                Camera.Area focusArea = new Camera.Area(tfocusRect, 1000);
	                focusList.add(focusArea);
                    ProCamera.gParameters.setFocusAreas(focusList);
	                float[] myFocusLocations = new float[3];
	                // The focus distances are read from gParameters only so they can be logged.
	                ProCamera.gParameters.getFocusDistances(myFocusLocations);
	                Log.d(TAG,"Focus Distance: "+myFocusLocations[Camera.Parameters.FOCUS_DISTANCE_OPTIMAL_INDEX]);
	            }
	            // Metering reuses focusList, which is still empty when the device reports no focus
	            // areas.
	            if (ProCamera.gParameters.getMaxNumMeteringAreas()>0){
	               ProCamera.gParameters.setMeteringAreas(focusList);
	            }
	            // Parameters are applied before autoFocus so the new area is used. The lock is set
	            // only if both calls return without throwing.
	            ProCamera.gCamera.setParameters(ProCamera.gParameters);
	            ProCamera.gCamera.autoFocus(myAutoFocusCallback); 
            	ProCamera.gFocusLocChanged=true;
        	} catch (Exception e) {
	            e.printStackTrace();
	            Log.i(TAG,"Unable to autofocus and/or set metering area.");
        	}
   	   }
	}
}

/*
 * Sizes and centres the camera's SurfaceView child, runs the camera preview, and draws overlays on
 * top of it: focus zoom, mode labels, grid lines, exposure scale and histogram. State is shared
 * through statics imported from ProCamera, such as gCamera, gParameters, gPreviewActive and
 * gYUVData. initialize() runs once the camera is open and requests a layout, so onMeasure can
 * choose mPreviewSize. surfaceChanged then applies that size and starts the preview. Each frame is
 * either sent to a background task for the histogram, at a limited rate, or copied for focus zoom;
 * invalidate() then leads to onDraw.
 */
package com.evrorex.procamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

import static com.evrorex.procamera.ProCamera.*;

/**
 * Displays a live-view image from the camera and draw various assets.
 */

@SuppressLint("ViewConstructor")
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback
{
    /**
     * Asks onDraw to refresh the mode labels; set by initialize() and by a finished histogram
     * task, and cleared at the end of every onDraw.
     */
    public  static boolean gSymbologyRedraw = false;
    private static final String TAG = "Preview";

    private long  dispCurrentTime;
    /**
     * At 5 fps, dispDelay is 1000/5 = 200 ms, the minimum gap between histogram computations.
     */
    private int   dispFps = 5;
    private float dispDelay = 1000f/dispFps;
    private float dispMaxDelay = 250;
    /**
     * Time in milliseconds when the last histogram task was started.
     */
    private long  dispTimer = 0;

    private Context        mContext;
    private SurfaceView    mSurfaceView;
    private SurfaceHolder  mHolder;
    private Size           mPreviewSize;
    /**
     * Sized for one NV21 frame in surfaceChanged and handed to the camera with addCallbackBuffer.
     */
    private byte[]         mCallbackBuffer;
    private int            mBufferSize;

    private GridLines      mGridLines;
    private Histogram      mHistogram;
    private ExposureDisplay mExposureDisp;
    private FocusZoom      mFocusZoom;

    private Paint          mPaint;

    private int            counter3;
    private int            counter2;
    private int            counter1;
    private double         deltaTime;

    /**
     * 0 turns the histogram off; any other value is passed to Histogram.drawAsset and
     * calcHistogram.
     */
    public int             mHistogramMode;

    private List<Size> mSupportedPreviewSizes;

    private String label;


    /**
     * Registers as callback on the given SurfaceView's holder; gPreviewActive starts false, so
     * onDraw and frame handling do nothing until surfaceChanged starts the preview.
     */
    @SuppressWarnings("deprecation")
    public CameraPreview( Context context, SurfaceView sv ) {
        super(context);

        mSurfaceView    = sv;
        mContext        = context;
        gPreviewActive  = false;
        mHolder         = mSurfaceView.getHolder();
        mHolder.addCallback(this);

        mGridLines   = new GridLines(context);
        mHistogram   = new Histogram(context);
        mFocusZoom   = new FocusZoom(context);
        mExposureDisp= new ExposureDisplay(context);

        gYUVData       = null;

        mPaint = new Paint();
        mPaint.setStyle(Style.FILL);
        mPaint.setColor( Color.WHITE);
        mPaint.setTextSize( 40 );

        counter3        = 0;
        counter2        = 0;
        counter1        = 0;
        deltaTime       = 0;

        mHistogramMode = 0;

        // must override the following otherwise: onDraw will not be called.
        setWillNotDraw(false);
    }


    /**
     * Does nothing while gCamera is null; otherwise it reads the supported sizes, so the next
     * onMeasure can pick mPreviewSize.
     */
    public void initialize() {
        if( gCamera != null) {
            mSupportedPreviewSizes = gParameters.getSupportedPreviewSizes();
            requestLayout();

            gSymbologyRedraw = true;
        }
    }


    /**
     * Drawing order sets the layering: focus zoom first, then label updates, grid, exposure scale,
     * and finally the histogram on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!gPreviewActive)
            return;

        if( mFocusZoom != null )
            if( gFocusZoomEnabled ) {
                mFocusZoom.drawAsset(canvas);
        }

        if( gSymbologyRedraw ) {

            // on each camera parameter change, the displays must be repainted
            label = "----";
            // Focus modes 1 to 4 have names; any other value leaves "----".
            if( gFocusMode == 1 ) label = "Auto";
            if( gFocusMode == 2 ) label = "Manual";
            if( gFocusMode == 3 ) label = "Infinity";
            if( gFocusMode == 4 ) label = "Macro";
            txt_FocusMode.setText(label);

            if(gISOmodes != null) {
                // gISOmode indexes gISOmodes; the mode name is upper-cased, then "AUTO" is shown
                // as "Auto" and "ISO_HJR" as "Hi-Auto".
                label = gISOmodes[ gISOmode ].toUpperCase();
                if(label.contentEquals("AUTO")) label = "Auto";
                if(label.contentEquals("ISO_HJR")) label = "Hi-Auto";
                txt_ISOmode.setText( label );
            }
            else {
                // Without an ISO mode list, the manual ISO speed is set to -1 and the label is
                // cleared.
                gManualISOspd= -1;
                txt_ISOmode.setText( null );
            }

            if( deNoiseMode )
                txt_DeNoiseMode.setText("NR on");
            else
                txt_DeNoiseMode.setText("NR off");

            int width         = mCameraResList.get(mCameraResListMode).width;
            int height        = mCameraResList.get(mCameraResListMode).height;
            // Megapixels of the selected capture size, e.g. 4000x3000 gives 12.0 and "12M";
            // 1920x1080 gives 2.0736 and "2.1M"; 640x480 gives 0.3072 and "0.31M".
            double result     = width * height;
                   result     = result / 1000000;

            if(result > 10)
            	btn_ResolutionSel.setText( String.format( "%2.0fM", result));
            else if(result > 1)
            	btn_ResolutionSel.setText( String.format( "%2.1fM", result));
            else
            	btn_ResolutionSel.setText( String.format( "%2.2fM", result));
        }

        mGridLines.drawAsset(canvas);
        mExposureDisp.drawAsset(canvas, gExposure, gExposureStep, gExposureMin, gExposureMax);

        if( mHistogram != null )
            if(mHistogramMode != 0) {
            mHistogram.drawAsset(canvas, mHistogramMode);
        }

        // Cleared after every draw, so labels are only rebuilt on request.
        gSymbologyRedraw = false;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes from resolveSize with the suggested minimums; an exact spec
        // gives its own size. The preview size is then re-chosen to suit that area.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height= resolveSize(getSuggestedMinimumHeight(),heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (mSupportedPreviewSizes != null) {
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
        }

        Log.d(TAG, "resolveSize: "+width+"x"+height);
        if (mPreviewSize != null)
            Log.d(TAG, "mPreviewSize: "+mPreviewSize.width+"x"+mPreviewSize.height);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child, the preview surface, is placed, and only when the bounds changed.
        if (changed && getChildCount() > 0) {
            final View child    = getChildAt(0);

            final int width     = r - l;
            final int height    = b - t;
            int previewWidth    = width;
            int previewHeight   = height;
            if (mPreviewSize != null) {
                previewWidth    = mPreviewSize.width;
                previewHeight   = mPreviewSize.height;
            }

            // scale the preview window image
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildWidth = previewWidth * height / previewHeight; // using ratio given below
                child.layout((width - scaledChildWidth) / 2, 0,(width + scaledChildWidth) / 2, height);
            } else {
                // Otherwise the preview is relatively wider than the view, so it fills the width
                // and is centred vertically.
                final int scaledChildHeight = previewHeight * width / previewWidth; // using known ratio here
                child.layout(0, (height - scaledChildHeight) / 2,width, (height + scaledChildHeight) / 2);
            }

            Log.d(TAG, "onLayout.size: "+width+"x"+height);
            Log.d(TAG, "onLayout.preview: "+previewWidth+"x"+previewHeight);
        }
    }


    /**
     * Prefers sizes within 0.1 of the view's aspect ratio and, among them, the height closest to
     * h. For a 1920x1080 target, 640x480 (ratio 1.33) is skipped, and 1920x1080 beats 1280x720
     * with a difference of 0. Returns null only when sizes is null or empty.
     */
    private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null)
            return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Size size : sizes) {
            Log.d(TAG, "getOptimalPreviewSize: "+ size.width+"x"+size.height);
        }

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;

            if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The strict comparison keeps the first listed size when two are equally close.
            if(Math.abs(size.height - targetHeight) < minDiff ) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // No size is within the ratio tolerance, so the closest height wins whatever its
            // shape.
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if ( Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }


    // called when surface is created
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.w(TAG, "surfaceCreated...called.");
    }


    // called when the surface changes; (re)starts the preview with a frame callback
    @SuppressWarnings("deprecation")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.w(TAG, "surfaceChanged...called.");

        // Without a surface or an open camera the preview cannot start, and gPreviewActive stays
        // unchanged.
        if (mHolder.getSurface() == null || gCamera == null) {
            return;
        }

        // The running preview is stopped before its size is changed.
        if(gPreviewActive)
            gCamera.stopPreview();

        gParameters = gCamera.getParameters();
        // Uses the size chosen in onMeasure, so measuring must happen before this call.
        gParameters.setPreviewSize( mPreviewSize.width, mPreviewSize.height );
        gCamera.setParameters(gParameters);

        try {
            gCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("Preview", "Error in setPreviewDisplay: " + e.getMessage());
        }

        // resulting preview data is returned as YUV (NV21 format) image
        mBufferSize         = mPreviewSize.width * mPreviewSize.height * 3/2;
        mCallbackBuffer     = new byte[mBufferSize];

        gCamera.setPreviewCallback( new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {

                // the callback method has to return, otherwise no further callback events will occur.
                // therefore, the long processing job must be delegated to another thread
                    if(gPreviewActive) {

                        // Current time converted from nanoseconds to milliseconds.
                        dispCurrentTime = System.nanoTime() / 1000000;

                        // draw histogram if it is enabled
                        if (mHistogramMode != 0 && data.length > 0) {

                            // At most one histogram task per 200 ms, unless Histogram.firstPass
                            // forces one. With the last task at 1000 ms, a frame at 1150 is
                            // skipped and one at 1201 starts a task.
                            if ((dispCurrentTime > dispTimer + dispDelay) || Histogram.firstPass) {
                                new ProcessPhotoFrame().execute(data);

                                dispTimer = dispCurrentTime;
                            }
                        }
                        else {
                            // Histogram off: firstPass is re-armed, so turning it back on computes
                            // at once.
                            Histogram.firstPass = true;
                            if (gSymbologyRedraw) {
                                invalidate();
                            }

                            // initialize the bitmap buffer if this is not already done
                            if (gFocusZoomEnabled && mFocusZoom != null )
                                if (mFocusZoom.mBitmap == null) {
                                    // The zoom bitmap and pixel array are allocated once at
                                    // preview size, on the first frame that needs them.
                                    mFocusZoom.mImageWidth  = mPreviewSize.width;
                                    mFocusZoom.mImageHeight = mPreviewSize.height;
                                    mFocusZoom.mBitmap    = Bitmap.createBitmap(mFocusZoom.mImageWidth, mFocusZoom.mImageHeight, Bitmap.Config.ARGB_8888);
                                    mFocusZoom.mRGBData   = new int[mFocusZoom.mImageWidth * mFocusZoom.mImageHeight];
                                }

                            // renew the display animation if the focusmode is enabled
                            if (gFocusZoomEnabled) {
                                // The frame is copied into the shared gYUVData before
                                // calcHistogram runs with mode 4; invalidate() then redraws the
                                // zoom.
                                gYUVData = new byte[data.length];
                                System.arraycopy(data, 0, gYUVData, 0, data.length);
                                mHistogram.calcHistogram(4);

                                invalidate();
                            }
                        }
                    }
            }
        });

        gCamera.addCallbackBuffer( mCallbackBuffer );
        gCamera.startPreview();

        // Set only after the preview starts; onDraw and the frame callback check it.
        gPreviewActive = true;
    }


    // called when surface is destroyed
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops frame handling and drawing; the camera itself is not touched here.
        gPreviewActive = false;
    }


    /**
     * Computes the histogram of a preview frame in the background.
     */
    class ProcessPhotoFrame extends AsyncTask<byte[], String, String> {

        /**
         * Runs off the UI thread. The first run, while Histogram.mLumaData is null, sizes the luma
         * and RGB arrays to the preview.
         */
        @Override
        protected String doInBackground(byte[]... data) {

            if(mHistogram != null )
                    if (Histogram.mLumaData == null) {
                        mHistogram.mImageWidth = mPreviewSize.width;
                        mHistogram.mImageHeight = mPreviewSize.height;
                        mHistogram.mLumaData = new int[mHistogram.mImageWidth * mHistogram.mImageHeight];
                        mHistogram.mRGBData = new int[mHistogram.mImageWidth * mHistogram.mImageHeight];
                    }

            // The frame is copied into gYUVData, then the histogram is computed for the current
            // mode.
            gYUVData = new byte[data[0].length];
            System.arraycopy(data[0], 0, gYUVData, 0, data[0].length);

            mHistogram.calcHistogram( mHistogramMode );

            return "success";
        }


        /**
         * Runs on the UI thread; on success it asks for label redraw and invalidates, so onDraw
         * shows the new histogram.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if( result.contentEquals("success")) {
                gSymbologyRedraw = true;
                invalidate();
            }
        }
    }
}

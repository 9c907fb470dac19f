/*
 * Builds and draws a live preview histogram as a small overlay. calcHistogram is static. It takes
 * ProCamera.gYUVData, fills 256-bin luma and/or RGB tables through Macros helpers, and records
 * each table's peak. drawAsset then paints those tables as bars scaled to the peak. They share the
 * static tables, the isBusy flag and firstPass. previewFormat picks the mode: 0 is off, 1 is luma,
 * 2 is RGB, 3 is both. In 4, calcHistogram does nothing and drawAsset draws nothing, though it
 * still clears firstPass. Callers must set mImageWidth, mImageHeight, mLumaData and mRGBData
 * first; the constructor sets the arrays to null.
 */
package com.evrorex.procamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

public class Histogram extends View {

    private static final String TAG = "CameraPro(histogram)";

    public static int mImageWidth;
    public static int mImageHeight;

    // working arrays for Y_luma data and color histogram calculations
    public static int[] mRGBData;
    public static int[] mLumaData;

    // histogram variables
    private static int[] mHistogram;
    private static int[] mHistogramRED;
    private static int[] mHistogramGRN;
    private static int[] mHistogramBLU;

    /**
     * Peak bin counts used as scale divisors. They start at 1 so that drawing before the first
     * calculation divides by a non-zero value.
     */
    private static float histMaxLuma;
    private static float histMaxRGB;

    // var for the surface renderer to know when the last histogram has completed generating
    public static boolean isBusy;

    /**
     * Counts calcHistogram calls that are running. A value above 0 on entry is logged as
     * concurrent work.
     */
    private static int calcThreads;

    public static boolean firstPass;

    private RectF mBarRect;
    private float mBarMaxHeight;
    private float mBarWidth;
    private float mBarHeight;
    private float mBarScale;

    private Paint mPaintBG;
    private Paint mPaintYellow;
    private Paint mPaintRed;
    private Paint mPaintGreen;
    private Paint mPaintBlue;
    private Paint mPaintGrey;
    private Paint mDrawWhite;

    /**
     * The window size is in density-scaled units. Example: density 3 gives 480×270 px, a left
     * margin of 1080 − 480 − 270 = 330 on a 1080 px screen, and a top margin of 27.
     */
    private int mWindowWidth = ProCamera.mDensity * 160;
    private int mWindowHeight = ProCamera.mDensity * 90;
    private int mMarginLeft = ProCamera.mScreenWidth - mWindowWidth - 90 * ProCamera.mDensity;
    private int mMarginTop = 9 * ProCamera.mDensity;

    public Histogram(Context context) {
        super(context);

        // Configure background paint
        mPaintBG = new Paint();
        mPaintBG.setStyle(Paint.Style.FILL);
        mPaintBG.setColor(getResources().getColor(R.color.histogram_bg));

        // Configure yellow paint
        mPaintYellow = new Paint();
        mPaintYellow.setStyle(Paint.Style.FILL);
        mPaintYellow.setColor(getResources().getColor(R.color.sysYellow));
        mPaintYellow.setTextSize(25);

        // Configure red paint for the red series
        mPaintRed = new Paint();
        mPaintRed.setStyle(Paint.Style.FILL);
        mPaintRed.setColor(getResources().getColor(R.color.histogram_red));
        
        // Configure green paint for the green series
        mPaintGreen = new Paint();
        mPaintGreen.setStyle(Paint.Style.FILL);
        mPaintGreen.setColor(getResources().getColor(R.color.histogram_green));
        
        // Configure blue paint for the blue series
        mPaintBlue = new Paint();
        mPaintBlue.setStyle(Paint.Style.FILL);
        mPaintBlue.setColor(getResources().getColor(R.color.histogram_blue));

        // Configure grey paint for the luma series
        mPaintGrey = new Paint();
        mPaintGrey.setStyle(Paint.Style.FILL);
        mPaintGrey.setColor(getResources().getColor(R.color.histogram_luma));
        mPaintGrey.setTextSize(25);

        // Configure white paint to draw white border
        mDrawWhite = new Paint();
        mDrawWhite.setStyle(Paint.Style.STROKE);
        mDrawWhite.setColor(getResources().getColor(R.color.histogram_wht_border));
        mDrawWhite.setTextSize(25);

        // initial settings
        mRGBData = null;
        mLumaData = null;
        histMaxLuma = 1;
        histMaxRGB = 1;
        mHistogram = new int[256];
        mHistogramRED = new int[256];
        mHistogramGRN = new int[256];
        mHistogramBLU = new int[256];
        isBusy = false;
        calcThreads = 0;
        firstPass = true;

        mBarMaxHeight = mWindowHeight;
        // 256 bars span the window. At 480 px each bar is 1.875 px wide.
        mBarWidth = ((float) mWindowWidth) / 256;
        mBarScale = 0;
        mBarHeight = 0;
        mBarRect = new RectF();
        mBarRect.bottom = mMarginTop + mWindowHeight;
        mBarRect.left = mMarginLeft;
        mBarRect.right = mBarRect.left + mBarWidth;

    }

    public static void calcHistogram(int previewFormat) {

        // Formats 0 and 4 return before the counter is incremented, so the decrement at the end is
        // reached only by calls that incremented it.
        if (previewFormat == 0 || previewFormat == 4) {
            firstPass = true;
            return;
        } else {
            if (calcThreads++ > 0) {
                Log.e(TAG, "Active concurrent threads: " + calcThreads);
            }
        }

        // If a calculation is already running, this call skips the work but still decrements the
        // counter.
        if (!isBusy) {
            isBusy = true;

            if (ProCamera.gYUVData != null) {

                if (previewFormat == 1 || previewFormat == 3) {
                    // Store the Y (luma) channel of the NV21 preview data without any conversion
                    Macros.decodeYUV420SPLuma(mLumaData, ProCamera.gYUVData, mImageWidth, mImageHeight);
                    // Calculate the Y luma channel intensity histogram
                    Macros.calculateIntensityHistogramLuma(mLumaData, mHistogram, mImageWidth, mImageHeight);
                    // Luma modes 1 and 3 fill mHistogram; RGB modes 2 and 3 fill the colour tables
                    // below. Mode 3 does both.
                    histMaxLuma = Macros.maxH(mHistogram);
                }

                if (previewFormat == 2 || previewFormat == 3) {
                    // Call the decodeYUV420SP_Fast static method
                    Macros.decodeYUV420SP_Fast(mRGBData, ProCamera.gYUVData, mImageWidth, mImageHeight);
                    // Call the calculateIntensityHistogramRGB static method
                    Macros.calculateIntensityHistogramRGB(mRGBData, mHistogramRED, mHistogramGRN, mHistogramBLU, mImageWidth, mImageHeight);
                    // Assign the returned max values to histMaxRGB
                    histMaxRGB = Macros.max(Macros.maxH(mHistogramRED), Macros.maxH(mHistogramGRN), Macros.maxH(mHistogramBLU));
                }

            }

            isBusy = false;

        }

        --calcThreads;

    }

    public void drawAsset(Canvas canvas, int previewFormat) {

        // Draw the histogram if user requested and while it is not generating
        if (previewFormat != 0 && !isBusy) {

            if (previewFormat != 0 && previewFormat != 4) {
                // reset bar position
                mBarRect.bottom = mMarginTop + mWindowHeight;
                mBarRect.left = mMarginLeft;
                mBarRect.right = mBarRect.left + mBarWidth;
                // draw histogram background
                canvas.drawRect(mMarginLeft, mMarginTop,
                        mMarginLeft + mWindowWidth, mMarginTop + mWindowHeight, mPaintBG);
            }

            if (previewFormat == 1 || previewFormat == 3) {
                // draw histogram grey series
                mBarScale = mBarMaxHeight / histMaxLuma;
                mBarRect.left = mMarginLeft;
                mBarRect.right = mBarRect.left + mBarWidth;
                for (int i = 0; i < 256; i++) {
                    mBarHeight = mHistogram[i] * mBarScale;
                    mBarRect.top = mBarRect.bottom - Math.min(mBarMaxHeight, mBarHeight);
                    canvas.drawRect(mBarRect, mPaintGrey);
                    mBarRect.left = mBarRect.left + mBarWidth;
                    mBarRect.right = mBarRect.right + mBarWidth;
                }
            }

            if (previewFormat == 2 || previewFormat == 3) {
                // draw histogram red series
                mBarScale = mBarMaxHeight / histMaxRGB;
                mBarRect.left = mMarginLeft;
                mBarRect.right = mBarRect.left + mBarWidth;
                for (int i = 0; i < 256; i++) {
                    mBarHeight = mHistogramRED[i] * mBarScale;
                    mBarRect.top = mBarRect.bottom - Math.min(mBarMaxHeight, mBarHeight);
                    canvas.drawRect(mBarRect, mPaintRed);
                    mBarRect.left = mBarRect.left + mBarWidth;
                    mBarRect.right = mBarRect.right + mBarWidth;
                }
                // draw histogram green series
                mBarRect.left = mMarginLeft;
                mBarRect.right = mBarRect.left + mBarWidth;
                for (int i = 0; i < 256; i++) {
                    mBarHeight = mHistogramGRN[i] * mBarScale;
                    mBarRect.top = mBarRect.bottom - Math.min(mBarMaxHeight, mBarHeight);
                    canvas.drawRect(mBarRect, mPaintGreen);
                    mBarRect.left = mBarRect.left + mBarWidth;
                    mBarRect.right = mBarRect.right + mBarWidth;
                }
                // draw histogram blue series
                mBarRect.left = mMarginLeft;
                mBarRect.right = mBarRect.left + mBarWidth;
                for (int i = 0; i < 256; i++) {
                    mBarHeight = mHistogramBLU[i] * mBarScale;
                    mBarRect.top = mBarRect.bottom - Math.min(mBarMaxHeight, mBarHeight);
                    canvas.drawRect(mBarRect, mPaintBlue);
                    mBarRect.left = mBarRect.left + mBarWidth;
                    mBarRect.right = mBarRect.right + mBarWidth;
                }
            }

            firstPass = false;

        }

    }

}

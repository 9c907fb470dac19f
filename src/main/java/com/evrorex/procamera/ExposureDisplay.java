/*
 * Draws an exposure-compensation scale centred at the bottom of the screen: a translucent
 * backdrop, a bar with labelled ticks, and a green marker at the current exposure. The constructor
 * fixes all geometry from ProCamera's screen size and density, so those statics must be set before
 * it is built. The caller then passes the camera's exposure index, step and index range to
 * `drawAsset` on each frame.
 */
package com.evrorex.procamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ExposureDisplay extends View
{
    private static final String TAG="ProCameraClassic(exposureDisp)";
    private int     mBarLength;
    private int     mBarHeight;
    private int     mMarginLeft;
    private int     mMarginTop;
    private Paint   mPaintTransparent;        
    private Paint   mPaintGreen;
    private Paint   mDrawWhite;
    private Paint   mTextWhite;
    
    public ExposureDisplay(Context context)
    {
        super(context);
        // Sizes scale with the integer density factor; at density 3 the bar is 480 px long and 18
        // px tall.
        mBarLength = 160*ProCamera.mDensity;
        mBarHeight = 6*ProCamera.mDensity;
        mMarginLeft = ProCamera.mScreenWidth/2 - mBarLength/2;
        // The bar sits 12 density units above the bottom of the screen and is centred
        // horizontally.
        mMarginTop = ProCamera.mScreenHeight - 12*ProCamera.mDensity;

        mPaintTransparent = new Paint();
        mPaintTransparent.setStyle(Paint.Style.FILL);
        mPaintTransparent.setColor(getResources().getColor(R.color.transparent_black_percent_15));

        mPaintGreen = new Paint();
        mPaintGreen.setStyle(Paint.Style.STROKE);
        mPaintGreen.setColor(getResources().getColor(R.color.exposure_grn_marker));
        mPaintGreen.setAntiAlias(false);
        mPaintGreen.setStrokeWidth(4*ProCamera.mDensity);

        mDrawWhite = new Paint();
        mDrawWhite.setStyle(Paint.Style.STROKE);
        mDrawWhite.setColor(getResources().getColor(R.color.transparent_white_percent_65));
        mDrawWhite.setAntiAlias(false);
        mDrawWhite.setStrokeWidth(ProCamera.mDensity);

        mTextWhite = new Paint();
        mTextWhite.setStyle(Paint.Style.STROKE);
        mTextWhite.setColor(getResources().getColor(R.color.transparent_white_percent_65));
        mTextWhite.setAntiAlias(true);
        mTextWhite.setStrokeWidth(ProCamera.mDensity);
        mTextWhite.setTextSize(8*ProCamera.mDensity);
    }

    protected void drawAsset(Canvas canvas, float Exposure, float ExposureStep, int ExposureMin, int ExposureMax)
    {
        int    i;
        int    pos;
        // Turns index limits into EV by multiplying by the step and rounding; min -12 and max 12
        // with step 1/6 give -2..2, which is 5 ticks.
        int    mExposureMin = Math.round(ExposureMin*ExposureStep);
        int    mExposureMax = Math.round(ExposureMax*ExposureStep);
        int    mExposureStepCnt = mExposureMax - mExposureMin + 1;
        float  mExposure = Exposure*ExposureStep;
        int    segmentLength;
        
        // With fewer than two ticks, the segment division below would divide by zero, so nothing
        // is drawn.
        if (mExposureStepCnt < 2 || ExposureStep == 0.0f)
            return;
        
        canvas.drawRect(mMarginLeft-8*ProCamera.mDensity, mMarginTop-18*ProCamera.mDensity, mMarginLeft + mBarLength + 8*ProCamera.mDensity, mMarginTop + mBarHeight, mPaintTransparent);
        
        canvas.drawLine(mMarginLeft,mMarginTop,mMarginLeft+mBarLength, mMarginTop, mDrawWhite);
        
        // Integer division: 480/(5-1) = 120 px per EV. Any remainder leaves the last tick short of
        // the bar's right end.
        segmentLength = mBarLength/(mExposureStepCnt-1);
        pos = mMarginLeft;
        for(i=mExposureMin; i<mExposureMax+1; i++)
        {
            canvas.drawLine(pos, mMarginTop-mBarHeight,pos,mMarginTop, mDrawWhite);
            // Each label is the EV integer, shifted left about 4.3 density units so two characters
            // sit roughly centred on the tick.
            canvas.drawText(String.format("%2d", i),pos-(int)(4.3*ProCamera.mDensity),mMarginTop-mBarHeight-3*ProCamera.mDensity,mTextWhite);
            pos += segmentLength;
        }
        // The marker is measured from the bar centre, which is the zero tick only when the range
        // is symmetric; at -2..2 with exposure 1 EV it lands at left+240+120.
        pos = mMarginLeft + mBarLength/2 + Math.round(segmentLength*mExposure);
        canvas.drawLine(pos,
                        mMarginTop-mBarHeight-ProCamera.mDensity,
                        pos,
                        mMarginTop-mBarHeight+12*ProCamera.mDensity,
                        mPaintGreen);
    }
}

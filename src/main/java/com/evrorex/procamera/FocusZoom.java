/*
 * Converts the latest YUV preview frame in ProCamera.gYUVData to RGB and draws it to fill the
 * screen. Screen size and density come from the system display metrics when the view is created.
 * Before calling `drawAsset`, callers must set mImageWidth and mImageHeight, a bitmap of that
 * size, and an mRGBData array of width*height ints. `drawAsset` does nothing while mBitmap is
 * null.
 */
package com.evrorex.procamera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

public class FocusZoom extends View
{
	public DisplayMetrics metrics=Resources.getSystem().getDisplayMetrics();
    private int     mScreenWidth=metrics.widthPixels;
    private int     mScreenHeight=metrics.heightPixels;
    /**
     * Integer division by 160 dpi: 480 dpi gives 3, and 200 dpi gives 1.
     */
    private int     mDensity=metrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT;
    private int     mWindowWidth=mScreenWidth;
    private int     mWindowHeight=mScreenHeight;
    /**
     * The window equals the screen, so both margins are 0 and the frame covers the whole display.
     */
    private int     mMarginLeft=mScreenWidth/2 - mWindowWidth/2;
    private int     mMarginTop=mScreenHeight/2 - mWindowHeight/2;
    public int mImageWidth;
    public int mImageHeight;
    private Paint   mPaintBlack;
    public Bitmap  mBitmap;
    public int[]   mRGBData;    
    public int[]   mLumaData;

    public FocusZoom(Context context)
    {
        super(context);

        mPaintBlack = new Paint();
        mPaintBlack.setStyle(Paint.Style.FILL);
        mPaintBlack.setColor(Color.BLACK);
		mPaintBlack.setTextSize(25);
		
	    mBitmap=null;
	    mRGBData=null;
	    mLumaData=null;
    }


    protected void drawAsset(Canvas canvas)
    {
	    Rect src;
	    Rect dst;
	    if (mBitmap!=null) {
			// The frame is converted on every draw and overwrites the bitmap's pixels.
			Macros.decodeYUV420SP_Fast(mRGBData,ProCamera.gYUVData,mImageWidth,mImageHeight);
			mBitmap.setPixels(mRGBData,0,mImageWidth,0,0,mImageWidth,mImageHeight);
	        src=new Rect(0,0,mImageWidth,mImageHeight);
	        dst=new Rect(mMarginLeft,mMarginTop,mMarginLeft+mWindowWidth,mMarginTop+mWindowHeight);
	        // The image rectangle is scaled into the window rectangle, stretching the frame when
	        // their aspect ratios differ.
	        canvas.drawBitmap(mBitmap,src,dst,mPaintBlack);
	    }
    }
}

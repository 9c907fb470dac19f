/*
 * Holds the mode and rectangle of the tap-focus outline and paints it as a 6 px stroked rectangle
 * in green, blue or white. `setHaveTouch` decides what the next `drawAsset` call paints, and
 * NO_RECT paints nothing.
 */
package com.evrorex.procamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class FocusSpotDisplay extends View
{
	
	private int mMode;
	
	public final int NO_RECT=0; 
	public final int GRN_RECT=1; 
	public final int WHT_RECT=2;
	public final int BLU_RECT=3;
	
	private Paint paint;
	private Rect spotLocation;

	public FocusSpotDisplay(Context context) {
		super(context);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		mMode=NO_RECT;
	}
	
	public void setHaveTouch(int mode, Rect rect) {
		mMode=mode;
		// The rectangle is stored as given; any mode other than NO_RECT needs a non-null rect, or
		// drawAsset throws.
		spotLocation=rect;
	}
    public void drawAsset(Canvas canvas)
    {
    	// The modes differ only in the colour resource; each one strokes the same stored
    	// rectangle.
    	if (mMode==GRN_RECT) {
			paint.setColor(getResources().getColor(R.color.green_focus_sel));
	        canvas.drawRect(spotLocation.left, spotLocation.top, spotLocation.right, spotLocation.bottom, paint);
    	}
    	if (mMode==BLU_RECT) {
			paint.setColor(getResources().getColor(R.color.blue_focus_sel));
	        canvas.drawRect(spotLocation.left, spotLocation.top, spotLocation.right, spotLocation.bottom, paint);
    	}
    	if (mMode==WHT_RECT) {
			paint.setColor(getResources().getColor(R.color.white_focus_sel));
	        canvas.drawRect(spotLocation.left, spotLocation.top, spotLocation.right, spotLocation.bottom, paint);
    	}
    }
}

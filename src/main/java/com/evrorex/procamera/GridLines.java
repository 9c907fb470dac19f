/*
 * Draws a rule-of-thirds overlay: two vertical and two horizontal lines, 3 px wide and
 * semi-transparent, over the full screen size held in ProCamera.
 */
package com.evrorex.procamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class GridLines extends View {

    /**
     * Computed once, when the view is built, with integer division. Example: a width of 1000 gives
     * 333, so the vertical lines fall at x = 333 and x = 667.
     */
    private int mThirdScreenWidth = ProCamera.mScreenWidth / 3;
    private int mThirdScreenHeight = ProCamera.mScreenHeight / 3;

    private Paint mGridPaint = new Paint();

    public GridLines(Context context) {
        super(context);

        // Configure grid paint
        mGridPaint.setAntiAlias(false);

        mGridPaint.setStrokeWidth(3.0f);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(getResources().getColor(R.color.transparent_white_percent_50));

    }

    public void drawAsset(Canvas canvas) {

        // Draw the horizontal and vertical grid lines
        canvas.drawLine(mThirdScreenWidth, 0, mThirdScreenWidth, ProCamera.mScreenHeight, mGridPaint); // 1
        canvas.drawLine((ProCamera.mScreenWidth - mThirdScreenWidth), 0, (ProCamera.mScreenWidth - mThirdScreenWidth), ProCamera.mScreenHeight, mGridPaint); // 2
        canvas.drawLine(0, mThirdScreenHeight, ProCamera.mScreenWidth, mThirdScreenHeight, mGridPaint); // 3
        canvas.drawLine(0, (ProCamera.mScreenHeight - mThirdScreenHeight), ProCamera.mScreenWidth, (ProCamera.mScreenHeight - mThirdScreenHeight), mGridPaint); // 4

    }
}

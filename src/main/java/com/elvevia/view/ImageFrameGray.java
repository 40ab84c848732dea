/*
 * Paints a light gray fill over the whole view except a centered circle, which stays transparent
 * so whatever lies underneath shows through a round hole.
 */
package com.elvevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ImageFrameGray extends View {

    private Paint mPaint = new Paint();

    public ImageFrameGray(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xFFE4E3E4);
        mPaint.setStyle(Paint.Style.FILL);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        drawBackground(canvas, width, height);

    }

    private void drawBackground(Canvas canvas, int w, int h) {

        canvas.save();
        Path p = new Path();
        // With even-odd filling, the circle inside the rectangle is left unpainted.
        p.setFillType(Path.FillType.EVEN_ODD);
        p.addRect(0, 0, w, h, Path.Direction.CCW);
        // The radius is half the shorter side. For example, a 200 by 300 view gets radius 100
        // centered at (100, 150).
        if (w <= h) {
            p.addCircle(w / 2, h / 2, w / 2, Path.Direction.CCW);
        } else {
            p.addCircle(w / 2, h / 2, h / 2, Path.Direction.CCW);
        }
        canvas.drawPath(p, mPaint);
        canvas.restore();

    }

}

/*
 * Each onDraw works out a square centred in the view, dims the four bands around it and outlines
 * the square with a 4 px stroke.
 */
package com.elvevia.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvevia.R;

/**
 * Drawn over the camera preview: a square frame in the middle to aim with, the rest dimmed.
 */
public class ViewfinderView extends View {

	private final Paint mPaint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Side is five eighths of the shorter edge: a 1080 x 1920 view gives side 675, left 202
		// and top 622.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(getResources().getColor(R.color.viewfinder_mask));
		// The four mask rectangles cover the areas above, left of, right of and below the square,
		// never overlapping it.
		canvas.drawRect(0, 0, width, top, mPaint);
		canvas.drawRect(0, top, left, top + side, mPaint);
		canvas.drawRect(left + side, top, width, top + side, mPaint);
		canvas.drawRect(0, top + side, width, height, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		mPaint.setColor(getResources().getColor(R.color.viewfinder_frame));
		canvas.drawRect(left, top, left + side, top + side, mPaint);
	}
}

/*
 * Draws a bitmap on its own canvas behind its children, at a vertical offset set with setDrawTop.
 * setoriginalImage keeps the source bitmap and shows it whole. handleScroll then replaces the
 * drawn image with a crop of that source, sized by the view's current height and the width given
 * to setScreenWidth.
 */
package com.elvevia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BlueLinearLayout extends LinearLayout {

	public BlueLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	private View showView;
	private Paint paint = new Paint();
	private Bitmap adaptedImage;
	private Bitmap originalImage;
	private int screenWidth;
	private int scrollY = 0;
	private int top = 0;
	
	public void setShowView(View showView){
		this.showView = showView;
	}
	
	public void setDrawTop(int top){
		this.top = top;
	}

	public Bitmap getAdaptedImage() {
		return adaptedImage;
	}

	public void setAdaptedImage(Bitmap adaptedImage) {
		this.adaptedImage = adaptedImage;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap is drawn before super.onDraw, so anything the superclass paints appears on
		// top of it.
		if (adaptedImage != null) {
			canvas.drawBitmap(adaptedImage, 0, top,
					paint);
		}
		super.onDraw(canvas);
	}
	

	public void handleScroll(float distY) {
		// Does nothing until the view has been measured and setoriginalImage has been called.
		// setScreenWidth must have been given a positive width first.
		if (getHeight() > 0 && originalImage!=null) {
			// Takes rows starting 500 px down the source, screenWidth wide and getHeight()-500
			// tall. For example, a 1200 px tall view gets a 700-row crop.
			adaptedImage = Bitmap.createBitmap(originalImage,0,500,
					screenWidth,getHeight()-500);
			invalidate();
		}
	}
	
	public void setoriginalImage(Bitmap bmp) {
		originalImage = bmp;

	    // Until the first handleScroll, the drawn image covers the whole original.
	    adaptedImage = Bitmap.createBitmap(bmp);

	    // Invalidate the whole view
	    invalidate();
	  }

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

}

/*
 * Lets the user drag this layout's content upward with a finger. On release, a Scroller run from
 * computeScroll either animates the content back to rest or carries it out of view. Finger
 * movement builds up in mCurrentTop, which stays zero or negative, and its negation becomes the
 * vertical scroll. A listener hears when the release animation starts and when the scroll passes
 * the view's height. A static flag on FloatingService, while set, makes one animation frame clear
 * the flag instead of moving.
 */
package com.elvevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.elvevia.service.FloatingService;

public class DragUpRelativeLayout extends RelativeLayout {

	/**
	 * When false, onTouchEvent returns false, so touches pass through and no drag starts.
	 */
	private boolean isShowing = true;
	private android.widget.Scroller mScroller;
	private float mDelY;
	private float mLastY;
	/**
	 * Finger offset from rest, kept at zero or below; dragging up 30 px gives -30 and a scrollY of
	 * 30.
	 */
	private int mCurrentTop;
	private OnScrollListener mOnScrollListener;

	public interface OnScrollListener {

		public void onScrollStart();

		public void onScrollFinish();
	}

	public DragUpRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new android.widget.Scroller(context);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			if (FloatingService.isOnResume) {
				// This frame only clears the flag and posts no redraw, so the animation stalls
				// until something else invalidates the view.
				FloatingService.isOnResume = false;
			} else {
				scrollTo(0, mScroller.getCurrY());
				postInvalidate();
				if (mScroller.getCurrY() == mScroller.getFinalY()) {
					mScroller.abortAnimation();
				}
				// The dismiss scroll ends at twice the height beyond its start, so this can fire
				// on several frames once it passes the height.
				if (mOnScrollListener != null
						&& mScroller.getCurrY() > getHeight()) {
					mOnScrollListener.onScrollFinish();
				}
			}
		}
	}

	public void setShowing(boolean show) {
		isShowing = show;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isShowing) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY > -1) {
				mDelY = event.getRawY() - mLastY;
				mLastY = event.getRawY();
				mCurrentTop += mDelY;
				// Don't move down past the original position.
				if (mCurrentTop > 0) {
					// A downward drag past rest is clamped without scrolling, so the content stays
					// where the last move put it.
					mCurrentTop = 0;
				} else {
					scrollTo(0, -mCurrentTop);
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Scroll back to the original position.
			if (mDelY > 0) {
				// Starts at the current scrollY and moves by mCurrentTop; for example -120
				// animates from 120 back to 0 in 500 ms.
				mScroller.startScroll(0, -mCurrentTop, 0, mCurrentTop, 500);
			}
			// Scroll the content out of view.
			else {
				mScroller.startScroll(0, -mCurrentTop, 0, 2 * getHeight(), 2000);
			}
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStart();
			}
			// reset the current top.
			mCurrentTop = 0;
			postInvalidate();
			break;
		default:
			break;
		}

		return true;
	}

	public void resume() {
		scrollTo(0, 1);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void remove() {
		// Starts from scrollY 0, not from the current scroll, and moves up by twice the height.
		mScroller.startScroll(0, 0, 0, 2 * getHeight(), 2000);
	}
}

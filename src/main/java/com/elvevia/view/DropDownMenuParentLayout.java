/*
 * A FrameLayout whose child 1 is a panel that slides vertically over child 0 by scrolling its own
 * content. At scrollY 0 the panel is open. Closed means it is scrolled up by the parent height
 * minus headerHeight, a position that onLayout re-applies on each layout pass.
 * onInterceptTouchEvent decides whether a vertical drag is taken away from the children, and
 * onTouchEvent moves the panel with scrollBy. On release, the fling velocity or the dragged
 * distance picks open or closed. setIsOpen then starts the Scroller, and computeScroll applies
 * each frame to the panel. A background BlurTask blurs a supplied bitmap into blueCover, and a
 * MenuEventListerner is told about opening and about finished closing scrolls.
 */
package com.elvevia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.elvevia.util.Blur;
import com.elvevia.util.ComUtil;

import java.io.ByteArrayOutputStream;

public class DropDownMenuParentLayout extends FrameLayout {

	/***
	 * 惯性补间器
	 */
	private static class ScrollInterpolator implements Interpolator {

		public ScrollInterpolator() {
		}

		@Override
		public float getInterpolation(float t) {
			// Quintic ease-out, f(t) = (t-1)^5 + 1: f(0)=0, f(1)=1 and f(0.5)=0.96875, so nearly
			// all the distance is covered early.
			t -= 1.0F;
			return t * t * t * t * t + 1.0F;
		}

	}

	/**
	 * With TOUCH_NO_WORK the rest of a gesture is swallowed. TOUCH_NO_SLIDE turns dragging off.
	 * TOUCH_LEFT_SETOPEN closes the panel on release and becomes scrolling after a move of more
	 * than three touch slops.
	 */
	protected static final int TOUCH_NO_WORK = -1;
	protected static final int TOUCH_NO_SLIDE = -2;
	protected static final int TOUCH_STATE_REST = 0;
	protected static final int TOUCH_LEFT_SETOPEN = 2;
	protected static final int TOUCH_STATE_SCROLLING = 1;
	protected android.widget.Scroller mScroller;
	private float mLastY;
	protected int mTouchSlop;
	protected int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionY;
	private float mLastMotionX;
	private VelocityTracker mVelocityTracker;
	/**
	 * Measured in pixels per second, because velocity is computed with a 1000 ms unit.
	 */
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Two thirds of the parent height, used as the open/close threshold in setByDistance.
	 */
	private float restorePercent = 0.6666667F;
	private Context mContext;

	private boolean isDrag = true;

	/** 
	 * 上框是否打开 
	 */
	private boolean isOpen = false;
	private View hiddenLayout;
	private View showLayout;
	/**
	 * Written only by BlurTask on its background thread; setBlueCover recycles the old one before
	 * starting a new blur.
	 */
	private Bitmap blueCover = null;
	private int headerHeight = 0;

	private MenuEventListerner menuEventListerner;

	public boolean isDrag() {
		return isDrag;
	}

	public void stopCreateBlueCover() {
		if (blurTaks != null) {
			blurTaks.cancelTask();
		}
	}

	/**
	 * Compresses to JPEG at quality 30 only to measure the size in KB, using integer division.
	 * Above 80 KB, both sides are divided by sqrt(size/80), so the pixel count shrinks by that
	 * ratio. For example, 320 KB gives ratio 4 and halves the width and height.
	 */
	private Bitmap imageZoom(Bitmap bitmap) {
		final double maxSize = 80;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
		byte[] b = baos.toByteArray();
		double mid = b.length / 1024;
		if (mid > maxSize) {
			double ratio = mid / maxSize;
			bitmap = zoomImage(bitmap, bitmap.getWidth() / Math.sqrt(ratio),
					bitmap.getHeight() / Math.sqrt(ratio));
		}
		return bitmap;
	}

	/***
	 * 图片的缩放方法
	 * 
	 * @param bgimage
	 *            ：源图片资源
	 * @param newWidth
	 *            ：缩放后宽度
	 * @param newHeight
	 *            ：缩放后高度
	 * @return
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
			double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// The matrix scales the whole source, so the result has roughly newWidth by newHeight
		// pixels.
		return Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
	}

	/**
	 * Blurs the source with radius 20 off the UI thread and stores the result straight into the
	 * outer blueCover field.
	 */
	class BlurTask extends AsyncTask<Void, Void, Void> {
		private Bitmap blurCover;
		private Blur blur;
		boolean stop = false;

		public void cancelTask() {
			// cancel(false) does not interrupt a running doInBackground, so the stop flags are
			// what halt work in progress, including inside Blur.
			cancel(false);
			stop = true;
			blur.setStop(true);
		}

		public void start(Bitmap blurCover) {
			stop = false;
			blur = new Blur();
			this.blurCover = blurCover;
			// An AsyncTask can execute only once, which is why setBlueCover builds a new task for
			// each bitmap.
			execute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (stop) {
				return null;
			}
			Bitmap bitmap = blurCover;
			if (stop)
				return null;
			if (bitmap == null) {
				return null;
			}
			try {
				blueCover = blur.fastblur(getContext(), bitmap, 20);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * The parameter is the unblurred source and shadows the field. The field is cleared here and
	 * set again only when the new task finishes.
	 */
	public void setBlueCover(Bitmap blueCover) {
		if (this.blueCover != null) {
			if (!this.blueCover.isRecycled()) {
				this.blueCover.recycle();
			}
		}
		this.blueCover = null;
		if (blurTaks != null) {
			blurTaks.cancelTask();
		}
		blurTaks = new BlurTask();
		blurTaks.start(blueCover);
	}

	private BlurTask blurTaks;

	public void setMenuEventListerner(MenuEventListerner menuEventListerner) {
		this.menuEventListerner = menuEventListerner;
	}

	public DropDownMenuParentLayout(Context context) {
		this(context, null, 0);
	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public void setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
	}

	public DropDownMenuParentLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DropDownMenuParentLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		mScroller = new android.widget.Scroller(getContext(), new ScrollInterpolator());
		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		// The strip left showing while closed defaults to 80 dp.
		headerHeight = ComUtil.convertDip2Px(getContext(), 80);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child 1 is drawn above child 0 in a FrameLayout, so the layout needs two children to get
		// a panel and a background.
		showLayout = getChildAt(1);
		hiddenLayout = getChildAt(0);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The panel's on-screen top and bottom after its scroll. A down inside it while closed
			// calls afterScroll, so a listener must be set before touches arrive.
			int scrollTop = showLayout.getTop() - showLayout.getScrollY();
			int scrollBottom = showLayout.getBottom() - showLayout.getScrollY();
			if (ev.getY() > scrollTop && ev.getY() < scrollBottom) {
				if (!isOpen()) {
					menuEventListerner.afterScroll();
				}
			}
			break;
		}
		boolean ret = false;
		try {
			float x = ev.getX(), y = ev.getY();
			float dx = mLastMotionX - x;
			float dy = mLastY - y;
			mLastMotionX = x;
			mLastY = y;
			// Deltas are taken against the previous event, which on ACTION_DOWN is the last point
			// of an earlier gesture, so a down always goes on and records its own point. Mostly
			// horizontal motion is never intercepted.
			if (Math.abs(dx) < Math.abs(dy) || ev.getAction() == MotionEvent.ACTION_DOWN) {
				isDrag = true;
			} else {
				isDrag = false;
				ret = false;
				return ret;
			}
			if (mTouchState == TOUCH_NO_SLIDE) {
				ret = false;
				return ret;
			}
			float Y = ev.getY();
			if (getChildCount() <= 0) {
				ret = super.onInterceptTouchEvent(ev);
				return ret;
			}

			// The one tracker is shared with onTouchEvent and fed from both. It is released on up
			// or cancel.
			acquireVelocityTrackerAndAddMovement(ev);

			final int action = ev.getAction();

			if (action == MotionEvent.ACTION_MOVE) {
				if (mTouchState == TOUCH_NO_WORK) {
					return true;
				} else if (mTouchState == TOUCH_STATE_SCROLLING) {
					return true;
				} else {
					// Touches below the header of a closed menu are left to the children.
					if (!isOpen && y > headerHeight) {
						return super.onInterceptTouchEvent(ev);
					}
					// Distance from the down point, not from the previous event; moving past the
					// touch slop starts a drag and the gesture is intercepted.
					final int yDiff = (int) Math.abs(mLastMotionY - Y);
					if (yDiff > mTouchSlop) {
						mTouchState = TOUCH_STATE_SCROLLING;
					}
				}
			} else if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				mTouchState = TOUCH_STATE_REST;
				releaseVelocityTracker();
			} else if (action == MotionEvent.ACTION_DOWN) {
				mLastMotionY = Y;
				// A down while the Scroller is still animating sets TOUCH_NO_WORK, so the gesture
				// is intercepted and onTouchEvent just consumes it.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
						: TOUCH_NO_WORK;
			}
			// Any state other than rest steals the gesture from the children.
			ret = mTouchState != TOUCH_STATE_REST;
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	private Bitmap getBlueCover() {
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouchState == TOUCH_NO_SLIDE) {
			return false;
		}
		float y = event.getY();
		float x = event.getX();
		if (mTouchState == TOUCH_NO_WORK) {
			return true;
		}
		if (getChildCount() <= 0) {
			return super.onTouchEvent(event);
		}
		
		acquireVelocityTrackerAndAddMovement(event);
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				// Scroll to follow the motion event
				final int deltaY = (int) (mLastMotionY - y);
				
				mLastMotionY = y;
				// 如果是拖移页,则快速跳过
				if (deltaY < 0) {
					// Pulling down on an open panel at or above scrollY 0 is ignored, so it cannot
					// be dragged past fully open.
					if (isOpen && showLayout.getScrollY() <= 0) {
						return true;
					}
					if (isOpen && showLayout.getScrollY() > getHeight()) {
						return true;
					}
				}
				else if(deltaY > 0 && showLayout.getScrollY() > getHeight() - headerHeight){
					return true;
				}
				
				showLayout.scrollBy(0, deltaY);
				// moveY is how many pixels of the panel still show below its scrolled top.
				int moveY = showLayout.getHeight() - showLayout.getScrollY();
				if (blueCover != null) {
					if (getHeight() > getScrollY()) {
						if (moveY > 0 && moveY < blueCover.getHeight()) {
							if (getWidth() <= blueCover.getWidth()
									&& getWidth() > 0) {
								Bitmap.createBitmap(
										blueCover, 0, 0, getWidth(), moveY);
								invalidate();
							}
						}
					}
				}
			} else if (mTouchState == TOUCH_LEFT_SETOPEN) {
				// Check if the user has moved far enough from his original down
				// touch.
				final int yDiff = (int) Math.abs(mLastMotionY - y);
				if (yDiff > mTouchSlop * 3) {
					mTouchState = TOUCH_STATE_SCROLLING;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			// Velocity in pixels per second; a negative Y velocity is an upward fling.
			velocityTracker.computeCurrentVelocity(1000);
			int velocityY = (int) velocityTracker.getYVelocity();
			boolean isVelocity = Math.abs(velocityY) > SNAP_VELOCITY;
			if (mTouchState == TOUCH_LEFT_SETOPEN) {
				setClose();
			} else {
				// Together with isVelocity, the first test means velocityY < -600, an upward fling
				// that closes. The second means velocityY > 600, a downward fling that opens.
				// Slower releases fall to setByDistance.
				if (-velocityY > -SNAP_VELOCITY && isVelocity) {
					setClose();
				} else if (-velocityY < SNAP_VELOCITY && isVelocity) {
					setOpen();
				} else {
					setByDistance();
				}
			}
			releaseVelocityTracker();
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		}

		return true;
	}

	public void setOpen() {
		isOpen = true;
		setIsOpen(isOpen);
		if (menuEventListerner != null) {
			menuEventListerner.onOpen();
		}
	}

	public void setClose() {
		isOpen = false;
		setIsOpen(isOpen);
		if (menuEventListerner != null) {
			menuEventListerner.onOpen();
		}
	}

	private void setByDistance() {

		if (isOpen) {
			// When open, closes if less than two thirds of the panel shows; with height 900,
			// scrollY 400 leaves 500 < 600 and closes.
			if (getHeight() - showLayout.getScrollY() < restorePercent
					* getHeight()) {
				setClose();
			} else {
				setOpen();
			}
		} else {
			// When closed at height 900 with a 240 px header, scrollY starts at 660, so dragging
			// down past 61 px (scrollY under 600) opens.
			if (Math.abs(showLayout.getScrollY()) < restorePercent * getHeight()) {
				setOpen();
			} else {
				setClose();
			}

		}

	}

	public void setIsOpen(boolean isOpen) {

		int currScrollY = showLayout.getScrollY();
		int disY = 0;
		int duration = 0;
		if (isOpen) {
			disY = 0 - currScrollY;
			// Duration is half the distance in ms, so 660 px takes 330 ms, and being already in
			// place gives a zero-length scroll.
			duration = Math.abs(disY) / 2;
		} else {
			disY = getHeight() - headerHeight - currScrollY;
			duration = Math.abs(disY) / 2;
		}
		mScroller.startScroll(0, currScrollY, 0, disY, duration);
		// The invalidate makes the framework call computeScroll, which drives the animation frame
		// by frame.
		invalidate();
	}

	@Override
	public void computeScroll() {

		if (mScroller.computeScrollOffset()) {
			// Scrolls the panel child, not this layout, so this layout's own getScrollY stays
			// unchanged.
			showLayout.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			if (blueCover != null) {
				if (getHeight() > getScrollY()) {
					int moveY = showLayout.getHeight()
							- showLayout.getScrollY();
					if (moveY > 0 && moveY < blueCover.getHeight()) {
						if (getWidth() <= blueCover.getWidth() && getWidth() > 0) {

							invalidate();
						}
					}
				}
			}
			if (mScroller.getCurrY() == mScroller.getFinalY()) {
				// Aborting marks the Scroller finished, so the next down gets TOUCH_STATE_REST
				// rather than TOUCH_NO_WORK.
				mScroller.abortAnimation();
				if (!isOpen) {
					menuEventListerner.afterScroll();
				}

			}
		}
	}

	private void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	public static interface MenuEventListerner {

		public void onOpen();

		public void afterScroll();

	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setIsSlide(boolean isSlide) {
		// True always resets to rest, even mid-gesture. False makes both touch handlers return
		// early.
		if (isSlide) {
			mTouchState = TOUCH_STATE_REST;
		} else {
			mTouchState = TOUCH_NO_SLIDE;

		}
	}

	public boolean isSlide() {
		return mTouchState != TOUCH_NO_SLIDE;
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (!isOpen) {
			// Uses the current height, so a closed panel is re-placed correctly after a size
			// change.
			showLayout.scrollTo(0, getHeight() - headerHeight);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

}

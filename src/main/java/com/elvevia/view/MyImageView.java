/*
 * An ImageView that handles its own touches: one finger drags it and two fingers pinch-resize it,
 * both by setting its frame directly. A quick tap either restores the layout size or reports a
 * click. mode tracks the current gesture between events. hasChanged records that the frame was
 * resized, and only then is dragging allowed.
 */
package com.elvevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	private int mode = NONE;// 初始状态
	private int start_x;
	private int start_y;
	private int stop_x;
	private int stop_y;
	private float beforeLenght;// 两触点距离
	private float afterLenght;// 两触点距离
	private float initLenght;//两触点控件添加时候的距离
	/**
	 * The share of width and height added to or removed from each side per pinch step.
	 */
	private float scale = 0.04f;// 缩放变化率

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int BIGGER = 3;
	static final int SMALLER = 4;
	// 这个声明TranslateAnimation对象
	private TranslateAnimation trans;
	private long downTime;
	private boolean hasChanged = false;// 大小是否改变的标识
	private int screenH;
	private int screenW;

	private MyImageViewTouchEventListerner myImageViewTouchEventListerner;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Before layout these sizes are 0, so the setters must supply real limits.
		this.screenH = getHeight();
		this.screenW = getWidth();
	}

	public MyImageView(Context context, int screenW, int screenH) {
		super(context);
		setPadding(0, 0, 0, 0);
		this.screenW = screenW;
		this.screenH = screenH;
	}

	public void setScreenW(int screenW) {
		this.screenW = screenW;
	}

	public void setScreenH(int screenH) {
		this.screenH = screenH;
	}

	public boolean isHasChanged() {
		return hasChanged;
	}

	public void setHasChanged(boolean hasChanged) {
		this.hasChanged = hasChanged;
	}

	public void setMyImageViewTouchEventListerner(
			MyImageViewTouchEventListerner myImageViewTouchEventListerner) {
		this.myImageViewTouchEventListerner = myImageViewTouchEventListerner;
	}

	/**
	 * Precondition: the event carries at least two pointers, because pointer index 1 is read.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			stop_x = (int) event.getRawX();
			stop_y = (int) event.getRawY();
			start_x = (int) event.getX();
			// The vertical grab point relative to the view's top. ACTION_UP compares against it to
			// measure vertical travel.
			start_y = stop_y - this.getTop();
			downTime = event.getDownTime();
			if (event.getPointerCount() == 2) {
				initLenght = beforeLenght = spacing(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (spacing(event) > 10f) {
				// 形变
				mode = ZOOM;
				initLenght = beforeLenght = spacing(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			int xDiff = (int) Math.abs(event.getX() - start_x);
			int yDiff = (int) Math.abs(event.getRawY() - this.getTop() - start_y);
			long timeDiff = event.getEventTime() - event.getDownTime();
			// A tap moves less than 20 px on each axis and lasts under 500 ms. For example, a 10
			// px, 300 ms touch counts. If the frame was resized, the tap restores the layout size
			// instead of clicking.
			if (xDiff < 20 && yDiff < 20 && timeDiff < 500) {
				if (this.hasChanged) {
					requestLayout();
					this.hasChanged = false;
				} else {
					if (null != myImageViewTouchEventListerner) {
						myImageViewTouchEventListerner.onClick(this);
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// The new left and top are the raw point stored at the last applied move minus the
				// grab offset. They are applied only when at least 200 px stays inside the screen
				// on each side. For example, with screenW 1080, rawX must not exceed 880.
				int rawX = stop_x - start_x;
				int rawY = stop_y - start_y;
				if (this.getHeight() + rawY >= 200
						&& rawY <= screenH - 200
						&& this.getWidth() + rawX >= 200
						&& rawX <= screenW - 200 && this.hasChanged) {
					setPosition(rawX, rawY, (this.getWidth() + rawX),
							this.getHeight() + rawY);
					stop_x = (int) event.getRawX();
					stop_y = (int) event.getRawY();
				}
			} else if (mode == ZOOM) {
				if (spacing(event) > 10f) {
					afterLenght = spacing(event);
					float gapLenght = afterLenght - beforeLenght;
					// Changes of 5 px or less leave beforeLenght unchanged, so slow pinches build
					// up until a step fires.
					if (gapLenght == 0) {
					} else if (Math.abs(gapLenght) > 5f) {
						if (gapLenght > 0) {
							this.setScale(scale, BIGGER);
						} else {
							this.setScale(scale, SMALLER);
						}
						beforeLenght = afterLenght;
					}
				}
			}
			break;
		}
		return true;
	}

	// 改变长宽大小的方法

	private void setScale(float rate, int flag) {
		hasChanged = true;
		// Each side grows by rate times the current size. For example, a 500 px wide view gains 20
		// px on each side and becomes 540 wide.
		if (flag == BIGGER) {
			this.setFrame(this.getLeft() - (int) (this.getWidth() * rate), this
					.getTop()
					- (int) (this.getHeight() * rate), this.getRight()
					+ (int) (this.getWidth() * rate), this.getBottom()
					+ (int) (this.getHeight() * rate));
		} else if (flag == SMALLER) {
			int left = this.getLeft() + (int) (this.getWidth() * rate);
			int right = this.getRight() - (int) (this.getWidth() * rate);
			int top = this.getTop() + (int) (this.getHeight() * rate);
			int bottom = this.getBottom() - (int) (this.getHeight() * rate);
			// Shrinking to the screen width or narrower is not applied. The view clears hasChanged
			// and asks for a new layout.
			if (right - left <= screenW) {
				hasChanged = false;
				requestLayout();
			} else
				this.setFrame(left, top, right, bottom);
		}
	}

	// 拖动位移

	private void setPosition(int l, int t, int r, int b) {
		// layout is called directly, so the position lasts only until the next layout pass.
		this.layout(l, t, r, b);
	}

	public interface MyImageViewTouchEventListerner {
		void onClick(View v);
	}
}

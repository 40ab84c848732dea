/*
 * Turns a frame layout with two stacked children into a right-side sliding panel: the top child
 * (showLayout) is dragged or flung horizontally by changing its scroll offset, and the bottom
 * child stays in place underneath. onInterceptTouchEvent decides whether a horizontal gesture
 * belongs to this layout, and onTouchEvent scrolls showLayout while the finger moves. On release,
 * the panel is snapped open or closed by fling speed or by distance. setIsOpen starts a Scroller
 * animation, and computeScroll applies it frame by frame. isOpen, mTouchState and the last touch
 * coordinates are shared across these calls, so every decision depends on the events before it.
 */
package com.elvevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.elvevia.R;
import com.elvevia.util.ComUtil;

/**
 * 继承自FrameLayout的layout，其中包含叠放着的两个View，支持从右向左滑动，隐藏弹出的层。
 */
public class DropRightMenuParentLayout extends FrameLayout {

    /**
     * Speed threshold in pixels per second, because the velocity is computed over 1000 ms in
     * onTouchEvent.
     */
    private static final int SNAP_VELOCITY = 600;
    private float restorePercent = (float) (2.0 / 3);// 还原距离占屏幕总宽度的比例
    /**
     * Animates showLayout's scrollX only. computeScroll copies each step onto the view.
     */
    protected android.widget.Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private View showLayout;
    private View hiddenLayout;
    // 弹出menu的时候拖动面板，移动到面板上的效果层
    private BlueLinearLayout blueMenuBackground;

    private boolean isOpen = false;// 标记菜单面板当前是否为显示状态

    private MenuEventListerner menuEventListerner;

    private boolean isDrag = true;

    /**
     * mTouchState values: REST means not intercepting, SCROLLING means a drag is in progress, and
     * NO_WORK swallows touches while an animation is still running. NO_SLIDE disables dragging
     * until setIsSlide(true) is called. With LEFT_SETOPEN, a move must exceed three times the slop
     * before scrolling, and release always closes the panel.
     */
    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;
    protected static final int TOUCH_NO_WORK = -1;
    protected static final int TOUCH_NO_SLIDE = -2;
    protected static final int TOUCH_LEFT_SETOPEN = 2;

    protected int mTouchState = TOUCH_STATE_REST;

    protected int mTouchSlop;// 用来检测两次触摸事件是否是一次小小的移动，比如说可能是用户意外的轻轻触碰一下得到的

    private int mActivePointerId = -1;// 当前活动触点的id

    private float mLastMotionX;// 上一次触摸点的x坐标
    private float mLastMotionY;// 按下时触摸点的y坐标
    private float mLastY;// 最后一次触摸点的y坐标

    // 菜单收起时面板露出的宽度
    private int headerWidth = 0;

    private Context mContext;

    /**
     * The listener is optional, because every call to it is null-checked.
     */
    public void setMenuEventListerner(MenuEventListerner menuEventListerner) {
        this.menuEventListerner = menuEventListerner;
    }

    public DropRightMenuParentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public DropRightMenuParentLayout(Context context) {
        this(context, null, 0);
    }

    /**
     * True when the last event passed to onInterceptTouchEvent was a down or a mostly horizontal
     * move. It is false after a mostly vertical move.
     */
    public boolean isDrag() {
        return isDrag;
    }

    public int getHeaderWidth() {
        return headerWidth;
    }

    public void setHeaderWidth(int headerWidth) {
        this.headerWidth = headerWidth;
    }

    public DropRightMenuParentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mScroller = new android.widget.Scroller(getContext(), new ScrollInterpolator());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        // The default strip width is 80 dp in pixels. setHeaderWidth may replace it, but the new
        // value only takes effect at the next layout or animation.
        headerWidth = ComUtil.convertDip2Px(this.getContext(), 80);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 叠放的两个子View：上层为显示层，下层为隐藏层
        showLayout = this.getChildAt(1);
        hiddenLayout = this.getChildAt(0);
        blueMenuBackground = (BlueLinearLayout) this.findViewById(R.id.blue_menu_cover_background);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // These are the panel's edges corrected by its scroll offset. A down inside that
                // range while closed tells the listener before any drag starts.
                int menuLeft = (showLayout.getLeft() - showLayout.getScrollX());
                int menuRight = (showLayout.getRight() - showLayout.getScrollX());
                if (ev.getX() > menuLeft && ev.getX() < menuRight && !isOpen()) {
                    if (null != menuEventListerner) {
                        menuEventListerner.afterScroll();
                    }
                }
                mActivePointerId = ev.getPointerId(0);
                break;
            default:
                break;
        }
        // A down always resets the active pointer to the first one. Later events reuse it, and
        // findPointerIndex gives -1 if it is gone.
        final int pointerIndex = ev.findPointerIndex(mActivePointerId);
        float pointerX;
        float pointerY;
        float xDiff;
        float yDiff;
        try {
            pointerX = ev.getX(pointerIndex);
            pointerY = ev.getY(pointerIndex);
            // xDiff is measured from the last recorded x, while yDiff is measured from the
            // previous event, since mLastY is updated on every call. On a down, mLastMotionX still
            // holds the previous gesture's x, so a down always goes on to the inner ACTION_DOWN
            // case, which records its own x.
            xDiff = (mLastMotionX - pointerX);
            yDiff = (mLastY - pointerY);
            mLastY = pointerY;

            // A mostly vertical move is handed to the children. A down must always get through so
            // the start x is recorded.
            if (Math.abs(xDiff) > Math.abs(yDiff) || ev.getAction() == MotionEvent.ACTION_DOWN) {
                isDrag = true;
                if (mTouchState == TOUCH_NO_SLIDE) {
                    return false;
                }
                // Unlike pointerX, this reads the first pointer. The slop test and the recorded
                // start x use it.
                final float x = ev.getX();

                // Nothing can slide without children, so the base class decides.
                if (getChildCount() <= 0) {
                    // 没有子元素时交给父类处理
                    return super.onInterceptTouchEvent(ev);
                }

                /*
				 * This method JUST determines whether we want to intercept the
				 * motion. If we return true, onMotionEvent will be called and
				 * we do the actual scrolling there.
				 *
				 * Shortcut the most recurring case: the user is in the dragging
				 * state and he is moving his finger. We want to intercept this
				 * motion.
				 */
                acquireVelocityTrackerAndAddMovement(ev);

                final int action = ev.getAction();

                switch (action) {
                    // 此时因为是拖动，所以此时的action因该是移动。
                    case MotionEvent.ACTION_MOVE:
                        if (mTouchState == TOUCH_NO_WORK) {
                            return true;
                        }
                        // Once SCROLLING or NO_WORK is set, every later move is intercepted
                        // without checking the slop again.
                        if (mTouchState == TOUCH_STATE_SCROLLING) {
                            // We're currently in a drag, so we
                            // intercept the touch events
                            return true;
                        }

                        // While closed, a drag may start only inside the exposed strip. Here pointerX
                        // is the active pointer's x, so x > headerWidth is not intercepted.
                        if (!isOpen && pointerX > getHeaderWidth()) {
                            return super.onInterceptTouchEvent(ev);
                        }
                        /*
						 * Locally do absolute value. mLastMotionX is set to the
						 * x value of the down event.
						 */
                        // 拖动开始
                        final int xDiff1 = (int) Math.abs(mLastMotionX - x);
                        // xDiff1大于滑动临界值的时候进入滑动状态
                        if (xDiff1 > mTouchSlop) {
                            mTouchState = TOUCH_STATE_SCROLLING;
                        }
                        break;

                    // 抬手动作的时候该取消滑动之类的一些动作
                    case MotionEvent.ACTION_CANCEL:
                    // A release or cancel seen here ends the gesture, so the next down starts
                    // fresh.
                    case MotionEvent.ACTION_UP:
                        // Release the drag
                        mTouchState = TOUCH_STATE_REST;
                        releaseVelocityTracker();
                        break;

                    // 按下的时候，记录时候的坐标位置
                    case MotionEvent.ACTION_DOWN:
                        mLastMotionX = x;
                        /*
                         * If being flinged and user touches the screen,
                         * initiate drag; otherwise don't. mScroller.isFinished
                         * should be false when being flinged.
                         */
                        mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_NO_WORK;
                        break;
                }
                // True for SCROLLING, NO_WORK and LEFT_SETOPEN. Only REST lets the event reach the
                // children.
                return mTouchState != TOUCH_STATE_REST;
            } else {
                // 纵向滑动时不拦截，交给子View处理
                isDrag = false;
                return false;
            }
        } catch (IllegalArgumentException e) {
            // getX with a missing pointer throws this exception, and the catch leaves the event to
            // the children.
            e.printStackTrace();
            return false;
        }
    }

    // 处理横向拖动面板的触摸事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // NO_SLIDE is checked before the switch, so no event here can reset it to REST. Only
        // setIsSlide(true) clears it.
        if (mTouchState == TOUCH_NO_SLIDE) {
            return false;
        } else {
            float y = event.getY();
            float x = event.getX();
            //当前状态
            if (mTouchState == TOUCH_NO_WORK) {
                return true;
            }
            if (getChildCount() <= 0) {
                // 没有子元素时交给父类处理
                return super.onTouchEvent(event);
            }

            acquireVelocityTrackerAndAddMovement(event);

            // 判断当前事件的类型
            final int action = event.getAction();
            switch (action) {
                // This down reaches here when no child handled it, so the start point is recorded
                // again here.
                case MotionEvent.ACTION_DOWN:
                    mLastMotionY = y;
                    mLastMotionX = x;
                    mActivePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.v("right", mTouchState + "= state");
                    if (mTouchState == TOUCH_STATE_SCROLLING) {
                        // Scroll to follow the motion event
                        final int deltaX = (int) (mLastMotionX - x);
                        mLastMotionX = x;

                        // 面板已到达边界时不再滚动。
                        // deltaX为负值时向右拖动，反之向左拖动。
                        if (deltaX < 0
                                ? ((isOpen && (showLayout.getScrollX() <= 0)) || (isOpen && (showLayout
                                .getScrollX() > this.getWidth())))
                                : (deltaX > 0 && showLayout.getScrollX() > this.getWidth() - getHeaderWidth())
                                ) {
                            break;
                        }

                        this.showLayout.scrollBy(deltaX, 0);// 滚动
                    }
                    else if (mTouchState == TOUCH_LEFT_SETOPEN) {
                        // 移动距离超过三倍临界值时才进入滑动状态
                        final int xDiff = (int) Math.abs(mLastMotionX - x);

                        if (xDiff > mTouchSlop * 3) {
                            mTouchState = TOUCH_STATE_SCROLLING;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Non-null here, because acquireVelocityTrackerAndAddMovement ran earlier in
                    // this same call.
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    boolean isVelocity = Math.abs(velocityX) > SNAP_VELOCITY;
                    if (mTouchState == TOUCH_LEFT_SETOPEN) {
                        setClose();
                    } else if (-velocityX > -SNAP_VELOCITY && isVelocity) {
                        // 向左滑动的速度足够快，收起
                        setClose();
                    } else if (-velocityX < SNAP_VELOCITY && isVelocity) {
                        // 向右滑动的速度足够快，展开
                        setOpen();
                    } else {
                        setByDistance();
                    }
                    releaseVelocityTracker();
                    // Release the drag
                    mTouchState = TOUCH_STATE_REST;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mTouchState = TOUCH_STATE_REST;
                    releaseVelocityTracker();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * The flag is set before the animation starts, so computeScroll sees the new state when the
     * animation finishes.
     */
    public void setOpen() {
        isOpen = true;
        setIsOpen(isOpen);
        if (null != menuEventListerner) {
            menuEventListerner.onOpen();
        }
    }

    public void setClose() {
        isOpen = false;
        setIsOpen(isOpen);
        if (null != menuEventListerner) {
            menuEventListerner.onOpen();
        }
    }

    /**
     * When open, it closes once the visible part (width - scrollX) is below two thirds of the
     * width. For example, width 1080 and scrollX 400 give 680 < 720, so it closes. When closed, it
     * opens once |scrollX| falls below that share.
     */
    private void setByDistance() {
        if (isOpen) {
            if ((this.getWidth() - this.showLayout.getScrollX()) < restorePercent * this.getWidth()) {
                setClose();
            } else {
                setOpen();
            }
        } else {
            // For example, with width 1080, a closed panel at scrollX 840 stays closed (840 is not
            // below 720). One dragged back to 500 opens.
            if (Math.abs(showLayout.getScrollX()) < restorePercent * this.getWidth()) {
                setOpen();
            } else {
                setClose();
            }
        }
    }

    public void setIsOpen(boolean isOpen) {
        int startX = showLayout.getScrollX();
        // Open means scrollX 0, and closed leaves headerWidth visible. For example, with width
        // 1080 and headerWidth 240, closing from 0 gives dx 840 and a 420 ms animation, because
        // the duration is half the distance in milliseconds.
        int endx = isOpen ? 0 : (this.getWidth() - getHeaderWidth());
        int dx = endx - startX;

        mScroller.startScroll(startX, 0, dx, 0, Math.abs(dx) / 2);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {

            // Each frame moves showLayout to the scroller's position and schedules the next frame
            // until the final x is reached.
            this.showLayout.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            this.postInvalidate();
            if (mScroller.getCurrX() == mScroller.getFinalX()) {
                mScroller.abortAnimation();
                // Only after a finished close are the blue overlay's image and background cleared.
                // The color 0 is fully transparent.
                if (!isOpen) {
                    blueMenuBackground.setAdaptedImage(null);
                    blueMenuBackground.invalidate();
                    blueMenuBackground.setBackgroundColor(0);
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

    /**
     * Recycling returns the tracker to the pool, and the null makes the next gesture obtain a
     * fresh one.
     */
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setIsSlide(boolean isSlide) {
        if (isSlide) {
            mTouchState = TOUCH_STATE_REST;
        } else {
            mTouchState = TOUCH_NO_SLIDE;
        }
    }

    public boolean isSlide() {
        if (mTouchState != TOUCH_NO_SLIDE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isOpen) {
            // Every layout pass puts a closed panel back at its closed offset. Without this, a
            // freshly inflated closed panel would sit at scrollX 0 and look open.
            this.showLayout.scrollTo(this.getWidth() - getHeaderWidth(), 0);
        }

        super.onLayout(changed, l, t, r, b);

    }

    private static class ScrollInterpolator implements Interpolator {

        public ScrollInterpolator() {
        }

        /**
         * Quintic ease-out, (t-1)^5 + 1. It maps 0 to 0 and 1 to 1, and 0.5 gives 0.96875, so most
         * of the travel happens early.
         */
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    }

    public interface MenuEventListerner {
        public void onOpen();

        public void afterScroll();
    }

}

package com.elvevia.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A list that scrolls horizontally. Child 0 is always the first visible item, at adapter position
 * getFirstVisiblePosition(); items that scroll out are kept by view type and handed back to the
 * adapter as convertView. A drag scrolls it and a fling keeps it moving with a Scroller.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnScrollStateChangedListener {
		enum ScrollState {
			SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING
		}

		void onScrollStateChanged(ScrollState scrollState);
	}

	private ListAdapter mAdapter;
	// adapter position of child 0 and its left edge (0 or less once laid out)
	private int mFirstPosition = 0;
	private int mDisplayOffset = 0;
	// pixels the items still have to move left on the next layout
	private float mPendingScroll = 0;
	// children are built again from mFirstPosition on the next layout
	private boolean mDataChanged = false;
	private List<Queue<View>> mRecycledViews = new ArrayList<Queue<View>>();
	private Scroller mScroller;
	private int mLastFlingX;
	private GestureDetector mGestureDetector;
	private OnScrollStateChangedListener mOnScrollStateChangedListener;
	private OnScrollStateChangedListener.ScrollState mScrollState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			invalidate();
			requestLayout();
		}
	};

	private Runnable mRequestLayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// a touch stops a fling
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
			mPendingScroll += distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mLastFlingX = 0;
			mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// the item under the finger is clicked
			Rect rect = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					int position = mFirstPosition + i;
					performItemClick(child, position, mAdapter.getItemId(position));
					break;
				}
			}
			return true;
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
		mOnScrollStateChangedListener = listener;
	}

	private void setScrollState(OnScrollStateChangedListener.ScrollState scrollState) {
		if (mScrollState != scrollState && mOnScrollStateChangedListener != null) {
			mOnScrollStateChangedListener.onScrollStateChanged(scrollState);
		}
		mScrollState = scrollState;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * A new adapter (or none) starts at its first item with no old views kept.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mRecycledViews.clear();
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
			for (int i = 0; i < mAdapter.getViewTypeCount(); i++) {
				mRecycledViews.add(new LinkedList<View>());
			}
		}
		mScroller.forceFinished(true);
		mFirstPosition = 0;
		mDisplayOffset = 0;
		mPendingScroll = 0;
		removeAllViewsInLayout();
		invalidate();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * The item at position becomes the first visible one (the last items still end at the right
	 * edge). -1 or a position past the end is ignored.
	 */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		mScroller.forceFinished(true);
		mFirstPosition = position;
		mDisplayOffset = 0;
		mPendingScroll = 0;
		mDataChanged = true;
		requestLayout();
	}

	/**
	 * Like setSelection, with the item starting x pixels from the left edge.
	 */
	public void setSelectionFromTop(int position, int x) {
		setSelection(position);
		mDisplayOffset = x;
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees each touch before the items, so a drag that starts on an item scrolls
		// the strip. A disabled strip neither scrolls nor reports clicks, like ListView.
		boolean handled = isEnabled() && mGestureDetector.onTouchEvent(ev);
		handled |= super.dispatchTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// once the strip scrolls, the item under the finger loses the touch
		return mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height the strip is as tall as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mAdapter.getCount() > 0) {
			Queue<View> queue = getRecycledViews(mAdapter.getItemViewType(0));
			View child = mAdapter.getView(0, queue == null ? null : queue.poll(), this);
			if (child.getLayoutParams() == null) {
				child.setLayoutParams(generateDefaultLayoutParams());
			}
			measureItem(child, heightMeasureSpec);
			if (queue != null) {
				queue.offer(child);
			}
			setMeasuredDimension(getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();
			if (mFirstPosition >= mAdapter.getCount()) {
				mFirstPosition = Math.max(0, mAdapter.getCount() - 1);
				mDisplayOffset = 0;
			}
		}
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			mPendingScroll += x - mLastFlingX;
			mLastFlingX = x;
		}
		int dx = (int) mPendingScroll;
		mPendingScroll -= dx;
		mDisplayOffset -= dx;

		int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			measureItem(getChildAt(i), heightSpec);
		}
		removeEnd();
		fillStart();
		removeEnd();
		fillEnd();
		removeStart();
		// the last item ends at the right edge, and the first starts at the left edge
		int end = getItemsRight();
		if (mFirstPosition + getChildCount() >= mAdapter.getCount() && end < getWidth()) {
			mDisplayOffset += getWidth() - end;
			mScroller.forceFinished(true);
			fillStart();
		}
		if (mDisplayOffset > 0) {
			mDisplayOffset = 0;
			mScroller.forceFinished(true);
		}

		int childLeft = mDisplayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
			childLeft += width;
		}

		if (!mScroller.isFinished()) {
			removeCallbacks(mRequestLayout);
			post(mRequestLayout);
		} else if (mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
			setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
		}
	}

	private int getItemsRight() {
		int right = mDisplayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		return right;
	}

	// adds items before child 0 while there is room at the left edge
	private void fillStart() {
		while (mDisplayOffset > 0 && mFirstPosition > 0) {
			View child = addItem(mFirstPosition - 1, 0);
			mDisplayOffset -= child.getMeasuredWidth();
			mFirstPosition--;
		}
	}

	// adds items after the last child while there is room at the right edge
	private void fillEnd() {
		int right = getItemsRight();
		while (right < getWidth() && mFirstPosition + getChildCount() < mAdapter.getCount()) {
			right += addItem(mFirstPosition + getChildCount(), -1).getMeasuredWidth();
		}
	}

	// drops children that lie wholly left of the left edge
	private void removeStart() {
		while (getChildCount() > 0 && mDisplayOffset + getChildAt(0).getMeasuredWidth() <= 0) {
			mDisplayOffset += getChildAt(0).getMeasuredWidth();
			recycleChild(0);
			mFirstPosition++;
		}
	}

	// drops children that lie wholly right of the right edge
	private void removeEnd() {
		int right = getItemsRight();
		while (getChildCount() > 0) {
			View last = getChildAt(getChildCount() - 1);
			if (right - last.getMeasuredWidth() < getWidth()) {
				break;
			}
			right -= last.getMeasuredWidth();
			recycleChild(getChildCount() - 1);
		}
	}

	private View addItem(int position, int index) {
		Queue<View> queue = getRecycledViews(mAdapter.getItemViewType(position));
		View child = mAdapter.getView(position, queue == null ? null : queue.poll(), this);
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		}
		addViewInLayout(child, index, params, true);
		measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		return child;
	}

	private void recycleChild(int index) {
		View child = getChildAt(index);
		Queue<View> queue = getRecycledViews(mAdapter.getItemViewType(mFirstPosition + index));
		removeViewInLayout(child);
		if (queue != null) {
			queue.offer(child);
		}
	}

	private Queue<View> getRecycledViews(int viewType) {
		if (viewType < 0 || viewType >= mRecycledViews.size()) {
			return null;
		}
		return mRecycledViews.get(viewType);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	// an item keeps a fixed width or takes the width it wants; its height follows heightSpec
	private void measureItem(View child, int heightSpec) {
		LayoutParams params = child.getLayoutParams();
		int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, getChildMeasureSpec(heightSpec, 0, params.height));
	}
}

/*
 * Lets the user reorder a grid by long-pressing a cell and dragging it. The host passes touch
 * events to setOnItemLongClickListener(MotionEvent), which records where the press happened. On a
 * long click, a snapshot of the cell is animated and then floated in a WindowManager overlay while
 * the cell is hidden. The host feeds finger positions to onItemsMove. That method swaps adapter
 * items one neighbour at a time, animating each displaced cell and tracking running animations in
 * animationMap. Lifting the finger removes the overlay, shows the cell again and refreshes the
 * adapter.
 */
package com.elvevia.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvevia.AlbumAdapter;
import com.elvevia.GridViewAdapter;
import com.elvevia.R;
import com.elvevia.util.MyAnimationListener;

import java.util.HashMap;

public class DragGridView extends GridView {
		/**
		 * Receives scroll requests from onItemsMove; may be null, in which case no scrolling is
		 * requested.
		 */
		private DragGridViewEventListerner dragGridViewEventListerner;

		public void setDragGridViewEventListerner(
				DragGridViewEventListerner dragGridViewEventListerner) {
			this.dragGridViewEventListerner = dragGridViewEventListerner;
		}

		/**
		 * dragPosition 移动的Item在GridView中的位置，</br><code>当手指移动到其它item上的时候会改变</code> dropPosition 移动的Item停下来的位置
		 */
		private int dragPosition, dropPosition, mLongClickX, mLongClickY;
		private Context mContext;

		public DragGridView(Context context) {
			super(context);
			init(context);
		}

		public DragGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		private void init(Context context) {
			mContext = context;
		}

		public interface DragGridViewTouchListerner {
			public void doLongClick();
		}

		public interface DragGridViewEventListerner {
			public void doLongClick();

			public void doScrollUp();

			public void doScrollDown();

			public void stopScroll();

			public AlbumAdapter getAlbumAdapter();
		}

		private boolean isCountDeviation = false;
		/**
		 * Each call installs a fresh long-click listener that captures this event. A later long
		 * click therefore uses the coordinates of the most recent event passed in.
		 */
		public boolean setOnItemLongClickListener(final MotionEvent ev) {
			this.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					isCountDeviation = false;
					mLongClickX = (int) ev.getX();
					mLongClickY = (int) ev.getY();
					dropPosition = position;
					dragPosition = position;
					// Cleared so that the pick-up animation's end will float the snapshot, unless
					// the finger lifts first.
					isActionUp = false;
					((GridViewAdapter) getAdapter()).setMovingState(true);

					// Child views are indexed from the first visible row, so the adapter position
					// is shifted by getFirstVisiblePosition.
					ViewGroup item = (ViewGroup)getChildAt(
							dragPosition - getFirstVisiblePosition());
					// 计算点击点与Item的左上坐标的偏移
					LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) item
							.findViewById(R.id.g_one).getLayoutParams();
					margin_left = l.leftMargin;
					margin_top = l.topMargin;
					item.destroyDrawingCache();
					item.setDrawingCacheEnabled(true);
					item.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
					Bitmap bm = Bitmap.createBitmap(item.getDrawingCache(true));
					// Crops the cell's drawing cache by the margins of its g_one child, so the
					// floating image shows only that inner content. For example, a 200x240 cache
					// with 10 px margins on every side gives a 180x220 image.
					Bitmap bitmap = Bitmap.createBitmap(bm, l.leftMargin,
							l.topMargin, bm.getWidth() - l.leftMargin
									- l.rightMargin, bm.getHeight()
									- l.topMargin - l.bottomMargin);
					showCreateDragImageAnimation(item, bitmap);
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			return super.onInterceptTouchEvent(ev);
		}

		private void showCreateDragImageAnimation(
				final ViewGroup itemView, final Bitmap bitmap) {
			// These halves centre the floating image on the finger, both here and when it is
			// placed or moved.
			halfBitmapWidth = bitmap.getWidth() / 2;
			halfBitmapHeight = bitmap.getHeight() / 2;

			float x = mLongClickX - halfBitmapWidth - itemView.getLeft();
			float y = mLongClickY - halfBitmapHeight - getContentVieTop()
					- (itemView.getTop() + getContentVieTop());

			TranslateAnimation animation = new TranslateAnimation(0, x, 0, 50);
			animation.setFillAfter(false);
			animation.setDuration(300);
			animation.setAnimationListener(new MyAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// If the finger lifted during the 300 ms animation, no overlay is created and
					// the cell stays visible.
					if (!isActionUp) {
						createBitmapInWindow(bitmap, mLongClickX, mLongClickY);
						itemView.setVisibility(View.GONE);
					}
				}
			});

			itemView.startAnimation(animation);
		}

		private void createBitmapInWindow(final Bitmap bm, final int x,
				final int y) {
			windowParams = new android.view.WindowManager.LayoutParams();
			windowParams.gravity = Gravity.LEFT | Gravity.TOP;
			// Places the overlay's top-left corner so its centre sits at the press point, lifted
			// by the content view's top.
			windowParams.x = x - halfBitmapWidth;
			windowParams.y = y - getContentVieTop() - halfBitmapHeight;

			windowParams.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
			windowParams.width = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
			windowParams.alpha = (float) 0.8;
			ImageView iv = new ImageView(getContext());
			iv.setImageBitmap(bm);
			windowManager = (android.view.WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			// Only one floating image exists at a time; any earlier one is removed before the new
			// one is added.
			if (dragImageView != null) {
				windowManager.removeView(dragImageView);
			}
			windowManager.addView(iv, windowParams);
			dragImageView = iv;
		}

		private int halfBitmapWidth;
		private int halfBitmapHeight;

		private int margin_left, margin_top;
		
		private int DeviationX, DeviationY;
		private boolean isActionUp = false;
		private ImageView dragImageView = null;
		/* 拖动的DragView的Params */
		private android.view.WindowManager.LayoutParams windowParams = null;
		private android.view.WindowManager windowManager = null;
		/* 存储动画标志 */
		private HashMap<Integer, Boolean> animationMap = new HashMap<Integer, Boolean>();

		/**
		 * Marks a position as animating while its move runs. The adapter is refreshed only once
		 * every tracked move has ended, so rebinding never cuts an animation short.
		 */
		private class listener extends MyAnimationListener {
			int holdPosition;

			public listener(int primaryKey) {
				this.holdPosition = primaryKey;
			}

			@Override
			public void onAnimationStart(Animation animation) {
				super.onAnimationStart(animation);
				animationMap.put(holdPosition, true);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animationMap.containsKey(holdPosition)) {
					animationMap.remove(holdPosition);
				}
				if (animationMap.isEmpty()) {
					((GridViewAdapter) getAdapter())
							.notifyDataSetChanged();
				}
			}
		}

		private int contentViewTop = 0;

		/**
		 * Caches the content view's top, or failing that the top of the visible display frame.
		 * Zero means not yet known, so the lookup repeats while both give 0. mContext must be an
		 * Activity for the cast to work.
		 */
		private int getContentVieTop() {
			if (contentViewTop == 0) {
				Window win = ((Activity) mContext).getWindow();
				contentViewTop = win.findViewById(android.R.id.content).getTop();
				if (contentViewTop == 0) {
					Rect rect = new Rect();
					win.getDecorView().getWindowVisibleDisplayFrame(rect);
					contentViewTop = rect.top;// 状态栏高度
				}
			}
			return contentViewTop;
		}

		// 拖动变换View的位置
		private void onDrag(int x, int y) {
			if (dragImageView != null) {
				windowParams.alpha = (float) 0.8;
				windowParams.x = x - DeviationX - halfBitmapWidth;
				windowParams.y = y - DeviationY - getContentVieTop() - halfBitmapHeight;
				windowManager.updateViewLayout(dragImageView, windowParams);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Lifting the finger ends a long-click drag: the floating image goes and the cell shows.
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				isActionUp = true;
				if (dragImageView != null) {
					showDropAnimation((int) ev.getX(), (int) ev.getY());
				}
			}
			return super.onTouchEvent(ev);
		}

		private void showDropAnimation(int x, int y) {
			// After any swaps, dragPosition is the cell's current position, so this is the hidden
			// cell that must reappear.
			final ViewGroup moveView = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
			
			moveView.setVisibility(View.VISIBLE);
			
			if (dragImageView != null) {
				windowManager.removeView(dragImageView);
				dragImageView = null;
				((GridViewAdapter) getAdapter())
						.setMovingState(false);
				((GridViewAdapter) getAdapter()).notifyDataSetChanged();
				// Clearing the flags lets the next drag start without waiting on animations from
				// this one.
				animationMap.clear();
			}
		}
		
		/**
		 * 获取GridView在手机屏幕中的坐标
		 */
		public int getGridViewY(){
			int[] location = new int[2];
			this.getLocationOnScreen(location);
			return location[1];
		}

		/*
		 * 触发移动事件
		 */
		public void onItemsMove(int x, int y) {
			// pointToPosition gives -1 when the point is not over any item; that case skips the
			// swapping below.
			dropPosition = pointToPosition(x, y);

			/********** 触发一次滚动事件 *********/
			int touchY = y - DeviationY - getContentVieTop() - halfBitmapHeight;
			int parentY = getGridViewY();
			// Scrolls up when the adjusted y is under 200 and not below the grid's bottom edge.
			// For example, with parentY 300 and height 1000, touchY 150 passes both tests and
			// doScrollUp is called.
			if((touchY>=parentY || touchY<=200) && touchY<=parentY+ this.getHeight()){
				if(touchY<200 && dragGridViewEventListerner != null){
					dragGridViewEventListerner.doScrollUp();
				}
			}
			
			/** 判断是否在gridView内 */
			if (dropPosition != -1) {
				int MoveNum = dropPosition - dragPosition;
				// Moving is skipped when any cell on the path is still animating from an earlier
				// step.
				if(MoveNum != 0 && !isMovingFastConflict(MoveNum) ){
					
				// 执行数据交换，同时产生动画
				
				int itemMoveNum=Math.abs(MoveNum);
				int holdPosition = 0;
				// Walks one neighbour per step. For example, dragPosition 3 and dropPosition 6
				// swap through 4, 5 and 6. Each of those cells slides into the previous drag slot,
				// and dragPosition ends at 6.
				for (int i = 0; i < itemMoveNum; i++) {

					if (MoveNum > 0) {
						holdPosition = dragPosition+1;
					} else {
						holdPosition = dragPosition-1;
					}
					
					((GridViewAdapter) getAdapter()).exchange(holdPosition, dragPosition, dropPosition);
					final ViewGroup moveView = (ViewGroup) getChildAt(holdPosition - getFirstVisiblePosition());
					
					// The target is the cell at the old dragPosition, so the animation must be
					// built before dragPosition moves on.
					Animation animation = getMoveAnimation(getChildAt(holdPosition - getFirstVisiblePosition()).getLeft(), getChildAt(holdPosition - getFirstVisiblePosition()).getTop(), getChildAt(dragPosition - getFirstVisiblePosition()).getLeft(), getChildAt(dragPosition - getFirstVisiblePosition()).getTop() );
					animation.setAnimationListener(new listener(holdPosition));
					
					dragPosition = holdPosition;
					
					moveView.startAnimation(animation);
				}
				}
			}

		}

		/**
		 * Follows the same neighbour path as onItemsMove without changing dragPosition. Returns
		 * true as soon as a position on it is still in animationMap.
		 */
		boolean isMovingFastConflict(int MoveNum){
			int itemMoveNum=Math.abs(MoveNum);
			int holdPosition = 0;
			int dragP = dragPosition;
			for (int i = 0; i < itemMoveNum; i++) {

				if (MoveNum > 0) {
					holdPosition = dragP+1;
				} else {
					holdPosition = dragP-1;
				}
				if (animationMap.containsKey(holdPosition))//判断下个位置是否在移动
					return true;
				dragP = holdPosition;
			}
			return false;
		}
		
		/**
		 * 创建移动动画
		 */
		public Animation getMoveAnimation(float x1,float y1,float x2,float y2){
			TranslateAnimation go = new TranslateAnimation(0, x2 - x1, 0, y2 - y1);
			// Keeps the moved cell at its destination after the animation ends, until the adapter
			// refresh rebinds the views.
			go.setFillAfter(true);
			go.setDuration(300);
			
			return go;
		}

	}

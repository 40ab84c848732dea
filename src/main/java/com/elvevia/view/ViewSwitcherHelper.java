package com.elvevia.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvevia.R;

/**
 * Page indicator: one dot per page in the given container, the current page's dot drawn "on" and
 * the others "off".
 */
public class ViewSwitcherHelper {
	private Context mContext;
	private LinearLayout mContainer;
	private int mOnDrawable = R.drawable.dot_red_visiable;
	private int mOffDrawable = R.drawable.dot_gray;

	public ViewSwitcherHelper(Context context, LinearLayout container) {
		mContext = context;
		mContainer = container;
	}

	public void setOnAndOffDrawable(int onDrawable, int offDrawable) {
		mOnDrawable = onDrawable;
		mOffDrawable = offDrawable;
	}

	/**
	 * Fills the container with count dots, current one on.
	 */
	public void setViewSwitcherTip(int count, int current) {
		mContainer.removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(mContext);
			dot.setPadding(5, 0, 5, 0);
			mContainer.addView(dot);
		}
		setCurrent(current);
	}

	/**
	 * Turns on the dot of page current; with no dots it does nothing.
	 */
	public void setCurrent(int current) {
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			((ImageView) mContainer.getChildAt(i)).setImageResource(i == current ? mOnDrawable : mOffDrawable);
		}
	}
}

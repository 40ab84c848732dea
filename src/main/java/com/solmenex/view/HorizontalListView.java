package com.solmenex.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The strip of selected photos: the same widget as com.elvevia.view.HorizontalListView.
 */
public class HorizontalListView extends com.elvevia.view.HorizontalListView {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

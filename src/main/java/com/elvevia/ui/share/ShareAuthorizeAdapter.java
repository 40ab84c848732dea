/*
 * Customises the ShareSDK authorization page by hiding the last child view of its title bar on
 * creation.
 */
package com.elvevia.ui.share;

import android.view.View;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class ShareAuthorizeAdapter extends AuthorizeAdapter {

	@Override
	public void onCreate() {
		super.onCreate();
		int childCount = getTitleLayout().getChildCount();
		getTitleLayout().getChildAt(childCount-1).setVisibility(View.GONE);
	}
}

// Stand-in for ShareSDK's AuthorizeAdapter (cn.sharesdk.framework.authorize.AuthorizeAdapter), the hook that
// customises the SDK's authorize page.
package cn.sharesdk.framework.authorize;

import android.view.ViewGroup;

public class AuthorizeAdapter {

	public void onCreate() {
	}

	/** The stand-in shows no authorize page, so there is no title bar. */
	public ViewGroup getTitleLayout() {
		return null;
	}
}

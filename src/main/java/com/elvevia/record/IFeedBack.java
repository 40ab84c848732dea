/*
 * Contract for submitting four ratings, text and a contact, reporting success as a boolean.
 */
package com.elvevia.record;

import android.content.Context;

public interface IFeedBack {
	public boolean send(Context context, float ratting1,
			float ratting2, float ratting3, float ratting4,
			String content, String phone);
}

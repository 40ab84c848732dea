/*
 * Abstract AsyncTask that POSTs to the stored URL on a worker thread and returns the reply parsed
 * as a JSONObject.
 */
package com.elvevia.net;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpPostAsyncTask extends HttpAsyncTask {

	protected String url;
	
	public HttpPostAsyncTask(String url) {
		super();
		this.url = url;
	}

	/**
	 * Only the first map is sent, or null when none is given; an empty reply or text that fails
	 * JSON parsing yields null.
	 */
	@Override
	protected JSONObject doInBackground(Map<String, String>... params) {
		Map<String, String> parMap = null;
		if(params != null && params.length != 0) {
			parMap = params[0];
		}
		
		try {
			String response = Download.getResponseForPost(url, parMap);
			if(!TextUtils.isEmpty(response)) {
				return new JSONObject(response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}

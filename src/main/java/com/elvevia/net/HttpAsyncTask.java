/*
 * Abstract AsyncTask taking parameter maps and yielding a JSONObject, with key strings for reading
 * reply fields.
 */
package com.elvevia.net;

import java.util.Map;

import org.json.JSONObject;

public abstract class HttpAsyncTask extends BaseAsyncTask<Map<String, String>, Void, JSONObject> {
	
	public static final String SUCCESS = "success";
	public static final String MSG = "msg";
	public static final String DATA = "data";
	public static final String TOTAL = "total";

}

package com.elvevia.net;

import com.elvevia.MyApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Blocking JSON calls to the app's server; call them off the main thread. Every call runs against
 * cookieStore, which holds the login cookie. A reply that sets a cookie replaces the store and the
 * cookie is saved for MyApplication to restore. Setting cookieStore to null logs out.
 */
public class Download {

	public static CookieStore cookieStore;

	public static String getResponseForGet(String url, Map<String, String> params) {
		if (params != null && !params.isEmpty()) {
			url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(toPairs(params), "UTF-8");
		}
		return execute(new HttpGet(url));
	}

	public static String getResponseForPost(String url, Map<String, String> params) {
		return execute(withForm(new HttpPost(url), params));
	}

	public static String getResponseForPut(String url, Map<String, String> params) {
		return execute(withForm(new HttpPut(url), params));
	}

	private static List<NameValuePair> toPairs(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return pairs;
	}

	private static HttpUriRequest withForm(HttpEntityEnclosingRequestBase request, Map<String, String> params) {
		if (params != null) {
			try {
				request.setEntity(new UrlEncodedFormEntity(toPairs(params), "UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return request;
	}

	/**
	 * Returns the body whatever the status, or "" when the call fails.
	 */
	private static String execute(HttpUriRequest request) {
		DefaultHttpClient client = new DefaultHttpClient();
		if (cookieStore != null) {
			client.setCookieStore(cookieStore);
		}
		try {
			HttpResponse response = client.execute(request);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getHeaders("Set-Cookie").length > 0 && !client.getCookieStore().getCookies().isEmpty()) {
				cookieStore = client.getCookieStore();
				MyApplication.saveCookie(cookieStore.getCookies().get(0));
			}
			return body;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}

package com.elvevia.bin;

/**
 * A request kept to be sent again later; params may be null.
 */
public class HttpCache {
	private String url;
	private String params;
	private String method;

	public HttpCache(String url, String params, String method) {
		this.url = url;
		this.params = params;
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public String getParams() {
		return params;
	}

	public String getMethod() {
		return method;
	}
}

/*
 * Makes one blocking GET per call and reads the whole body into a string. On Android it must run
 * off the main thread, where network access throws.
 */
package com.torveto.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class SyncHttp {

	/** Blocking GET; params (may be null) go on the query string. Returns the body as UTF-8 text. */
	public String httpGet(String url, List<NameValuePair> params) throws Exception {
		if (params != null && params.size() > 0)
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}

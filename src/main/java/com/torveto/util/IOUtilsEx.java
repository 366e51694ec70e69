/*
 * Copies one URL's body into a caller's stream and closes everything, also when the copy fails.
 */
package com.torveto.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class IOUtilsEx {

	/**
	 * GETs url and copies the body into out. Both streams are closed at the end, since the caller
	 * hands over a file stream it does not close itself.
	 */
	public static void copyUrl2(String url, OutputStream out) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Only the connect step is limited, to 10 s; no read timeout is set here.
		conn.setConnectTimeout(10 * 1000);
		InputStream in = null;
		try {
			in = conn.getInputStream();
			IOUtils.copy(in, out);
		} finally {
			// in stays null when getInputStream throws, e.g. on an HTTP error status; out is still
			// closed then.
			if (in != null)
				in.close();
			out.close();
			conn.disconnect();
		}
	}
}

/*
 * Starts an HttpServer on a free local port and points iq_common.subweb at it, so every request
 * the app sends to subweb arrives here first. Each request is recorded in calls as its last path
 * segment, a space and its body, then answered from answers if that name has an entry. Otherwise
 * it is forwarded with the same method, path, query and body to the address subweb held before,
 * and that status and body are returned. bodies filters the recorded calls by name, and stop shuts
 * the server and restores subweb through StartApp.useServer.
 */
package com.torveto.service;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import com.torveto.start.StartApp;
import com.torveto.util.iq_common;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test side: sits between the app and the replacement server, keeps each /phoneserver/ call as
 * "Name body" and passes it on, or answers a name itself when told to.
 */
public class Relay {
	/**
	 * Synchronized because the server's handler thread adds entries while the test thread reads
	 * them.
	 */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Concurrent, so a test can add answers while requests are being handled.
	 */
	public final Map<String, String> answers = new ConcurrentHashMap<>();
	private final HttpServer http;

	public Relay() throws Exception {
		StartApp.useServer();
		// The target is read before subweb is replaced below; read afterwards, forwarding would
		// loop back to this server.
		String target = iq_common.subweb;
		// Port 0 lets the system pick any free port, read back once the server has started.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// The name is the last path segment: a request to "/phoneserver/CreatePhoneID" is
			// recorded and answered as "CreatePhoneID".
			String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = ex.getRequestBody().readAllBytes(), out;
			calls.add(name + " " + new String(body, UTF_8));
			int status = 200;
			if (answers.containsKey(name)) {
				out = answers.get(name).getBytes(UTF_8);
			} else {
				HttpURLConnection c = (HttpURLConnection) new URL("http://" + target + ex.getRequestURI()).openConnection();
				c.setRequestMethod(ex.getRequestMethod());
				// A body is only written when there is one, since setDoOutput makes the connection
				// send a body.
				if (body.length > 0) {
					c.setDoOutput(true);
					c.getOutputStream().write(body);
				}
				status = c.getResponseCode();
				// For statuses of 400 and above getInputStream throws, so the error stream carries
				// the body instead.
				try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
					out = in.readAllBytes();
				}
			}
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(out);
			}
		});
		http.start();
		iq_common.subweb = "127.0.0.1:" + http.getAddress().getPort();
	}

	/** The bodies of the calls made to name so far. */
	public List<String> bodies(String name) {
		List<String> l = new ArrayList<>();
		// Iterating a synchronized list needs its lock held, or a concurrent add could break the
		// loop.
		synchronized (calls) {
			for (String c : calls)
				if (c.startsWith(name + " "))
					l.add(c.substring(name.length() + 1));
		}
		return l;
	}

	public void stop() {
		http.stop(0);
		StartApp.useServer();
	}
}

// Part of the local stand-ins for the Fitbit, FatSecret and Withings web services (see
// FitbitServer, FatSecretServer, WithingsServer): a small HTTP server on 127.0.0.1 with a free
// port, plus the request parsing and answering they share. start() gives the base URL that the
// app's clients are pointed at (FitbitClient/FatSecretApi/WithingsApi .apiHost and .authHost).
package com.talmeria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class LocalServer implements HttpHandler {

	private HttpServer server;

	private int counter = 1000;

	/** Starts the server on 127.0.0.1 with a free port and returns its base URL. */
	public final synchronized String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		return getUrl();
	}

	/** The base URL, e.g. "http://127.0.0.1:40123". */
	public final String getUrl() {
		// The URL is plain http on loopback, while the Fitbit, FatSecret and Withings services
		// this server stands in for are reached over https.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public final synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	@Override
	public final void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = new HashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			String body = read(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(body, params);
			}
			// OAuth parameters sent in the Authorization header count as request parameters.
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null && authorization.startsWith("OAuth ")) {
				for (String pair : authorization.substring(6).split(",")) {
					int i = pair.indexOf('=');
					if (i > 0) {
						params.put(decode(pair.substring(0, i).trim()), decode(pair.substring(i + 1).trim().replace("\"", "")));
					}
				}
			}
			synchronized (this) {
				answer(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** Answers one request; params holds the query, form and OAuth header parameters. */
	protected abstract void answer(HttpExchange exchange, String method, String path, Map<String, String> params,
			String body) throws Exception;

	/** A new number for ids, tokens and verifiers. */
	protected final int next() {
		return counter++;
	}

	protected static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	protected static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	/** Sends body to url as a POST of the given content type and returns the answer's body. */
	public static String post(String url, String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : read(in);
	}

	protected static String xml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static void parse(String text, Map<String, String> params) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			} else if (pair.length() > 0) {
				params.put(decode(pair), "");
			}
		}
	}

	private static String decode(String text) throws IOException {
		return URLDecoder.decode(text, "UTF-8");
	}
}

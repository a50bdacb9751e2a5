package com.branenia.rails_droid;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies of the server apart from the JVM's default cookie handler.
 */
public class CustomCookieManager {
	private final CookieManager cookieManager = new CookieManager();

	/**
	 * Adds the cookies kept for the connection's URL to its request.
	 */
	public void setCookies(HttpURLConnection connection) throws IOException {
		URI uri = URI.create(connection.getURL().toString());
		for (Map.Entry<String, List<String>> entry : cookieManager.get(uri, connection.getRequestProperties()).entrySet()) {
			if (!entry.getValue().isEmpty()) {
				StringBuilder cookies = new StringBuilder();
				for (String cookie : entry.getValue()) {
					cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie);
				}
				connection.setRequestProperty(entry.getKey(), cookies.toString());
			}
		}
	}

	/**
	 * Keeps the cookies that the connection's response sets.
	 */
	public void storeCookies(HttpURLConnection connection) throws IOException {
		cookieManager.put(URI.create(connection.getURL().toString()), connection.getHeaderFields());
	}
}

/*
 * Carries one request's method, path, suffix, parameters and headers, filled in through
 * RemoteRequestBuilder and turned into a URI and a header map by the two static helpers.
 * buildUrlFromRemoteRequest puts the server root from RemoteRailsConfig in front of the path, so
 * the URL must be set there before it runs. All instances share one cached thread pool.
 */
package com.branenia.rails_droid;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request to the Rails server: its method, resource path, suffix, parameters and headers.
 */
public class RemoteRequest {
	/**
	 * Static, so it is shared across the whole JVM. Once shut down it cannot be restarted, and
	 * tasks submitted to it afterwards are rejected.
	 */
	private static final ExecutorService service = Executors.newCachedThreadPool();

	private String requestMethod;
	private String path;
	private String suffix;
	private Map<String, String> parameters;
	private Map<String, String> headers;
	/**
	 * False unless the builder sets it; while false, the URL drops any "scope" parameter.
	 */
	private boolean sendQueryScopeInRequest;

	public static ExecutorService getService() {
		return service;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Builds the full URL of the request, e.g. http://host/api/people.json?query%5Bname%5D=Ann.
	 * The "scope" parameter is only sent when the request asks for it.
	 */
	public static URI buildUrlFromRemoteRequest(RemoteRequest remoteRequest) {
		StringBuilder url = new StringBuilder(RemoteRailsConfig.getInstance().getUrlWithoutPath());
		url.append(remoteRequest.path);
		if (remoteRequest.suffix != null && !remoteRequest.suffix.isEmpty()) {
			url.append(".").append(remoteRequest.suffix);
		}
		// Copied into a new map so that removing "scope" never touches the caller's map, which may
		// be immutable. The query order follows this HashMap.
		Map<String, String> params = new HashMap<String, String>();
		if (remoteRequest.parameters != null) {
			params.putAll(remoteRequest.parameters);
		}
		if (!remoteRequest.sendQueryScopeInRequest) {
			params.remove("scope");
		}
		StringBuilder query = new StringBuilder();
		Utilities.constructQueryParam(params, query);
		// With no parameters the URL gets no '?'. For example, path /people, suffix json and
		// {city=Oslo} give root/people.json?city=Oslo.
		if (query.length() > 0) {
			url.append("?").append(query);
		}
		return URI.create(url.toString());
	}

	/**
	 * Returns the given headers with JSON Content-Type and Accept added where they are not set.
	 */
	public static Map<String, String> resolveHeaders(RemoteRequest remoteRequest, Map<String, String> headers) {
		// Caller headers win. The check ignores case, so a caller's content-type form header is
		// kept and only Accept is added.
		Map<String, String> resolved = new HashMap<String, String>();
		if (headers != null) {
			resolved.putAll(headers);
		}
		if (!Utilities.containsKeyIgnoreCase("Content-Type", resolved.keySet())) {
			resolved.put("Content-Type", "application/json");
		}
		if (!Utilities.containsKeyIgnoreCase("Accept", resolved.keySet())) {
			resolved.put("Accept", "application/json");
		}
		return resolved;
	}

	/**
	 * build returns the same instance every time, so calling a setter after build changes requests
	 * already built.
	 */
	public static class RemoteRequestBuilder {
		private final RemoteRequest remoteRequest = new RemoteRequest();

		public RemoteRequestBuilder requestMethod(String requestMethod) {
			remoteRequest.requestMethod = requestMethod;
			return this;
		}

		public RemoteRequestBuilder path(String path) {
			remoteRequest.path = path;
			return this;
		}

		public RemoteRequestBuilder suffix(String suffix) {
			remoteRequest.suffix = suffix;
			return this;
		}

		public RemoteRequestBuilder parameters(Map<String, String> parameters) {
			// The map is stored by reference, not copied.
			remoteRequest.parameters = parameters;
			return this;
		}

		public RemoteRequestBuilder headers(Map<String, String> headers) {
			remoteRequest.headers = headers;
			return this;
		}

		public RemoteRequestBuilder sendQueryScopeInRequest(boolean sendQueryScopeInRequest) {
			remoteRequest.sendQueryScopeInRequest = sendQueryScopeInRequest;
			return this;
		}

		public RemoteRequest build() {
			return remoteRequest;
		}
	}
}

package com.branenia.rails_droid;

/**
 * A request that failed, with the HTTP status code the server answered.
 */
public class RemoteRequestException extends Exception {
	private final int statusCode;

	public RemoteRequestException(String message, int statusCode, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}

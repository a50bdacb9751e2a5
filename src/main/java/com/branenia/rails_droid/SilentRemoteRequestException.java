package com.branenia.rails_droid;

/**
 * A request that was never sent, so it carries no status code.
 */
public class SilentRemoteRequestException extends RemoteRequestException {

	public SilentRemoteRequestException(String message) {
		super(message, 0, null);
	}
}

package com.telvatix.common.http;

/**
 * The server could not be reached.
 */
public class NetworkConnectionException extends RuntimeException {
	public NetworkConnectionException(Throwable cause) {
		super(cause);
	}
}

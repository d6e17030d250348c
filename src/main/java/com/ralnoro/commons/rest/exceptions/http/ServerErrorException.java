/*
 * Signals a fault on the server as an HttpException. Each constructor sets the message and code
 * plus at most one of hint or cause, and leaves the other null.
 */
package com.ralnoro.commons.rest.exceptions.http;

/**
 * The server is at fault (HTTP 500).
 */
public class ServerErrorException extends HttpException {

	private static final long serialVersionUID = 1L;

	public ServerErrorException(String message, int code) {
		super(message, code, null, null);
	}

	public ServerErrorException(String message, int code, String hint) {
		super(message, code, hint, null);
	}

	public ServerErrorException(String message, int code, Throwable cause) {
		super(message, code, null, cause);
	}
}

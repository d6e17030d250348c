/*
 * Signals a fault in the request as an HttpException with a message and error code, and possibly a
 * hint, but never a cause.
 */
package com.ralnoro.commons.rest.exceptions.http;

/**
 * The request is at fault (HTTP 400).
 */
public class BadRequestException extends HttpException {

	private static final long serialVersionUID = 1L;

	public BadRequestException(String message, int code) {
		super(message, code, null, null);
	}

	public BadRequestException(String message, int code, String hint) {
		super(message, code, hint, null);
	}
}

package com.ralnoro.commons.rest.exceptions.http;

/**
 * An error that a REST layer answers with an HTTP status: a message, the application's error
 * code and, where one helps, a hint for the caller.
 */
public abstract class HttpException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	private final String hint;

	protected HttpException(String message, int code, String hint, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.hint = hint;
	}

	public int getCode() {
		return code;
	}

	public String getHint() {
		return hint;
	}
}

package com.zalvavel.httpclient;

/**
 * Checked, so every client call declares that a request can fail: an unreachable server, a reply
 * that cannot be read, or an error message sent by the server.
 */
public class HttpClientException extends Exception {

	private static final long serialVersionUID = 3171630523495834816L;

	public HttpClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpClientException(String message) {
		super(message);
	}
}

/*
 * Unchecked exception for configuration problems, so callers need not declare it. All four
 * constructors pass their message and cause straight to RuntimeException.
 */
package com.zalvavel.httpclient;

public class HttpClientConfigurationException extends RuntimeException {

	private static final long serialVersionUID = -5041098388774865814L;

	public HttpClientConfigurationException() {
		super();
	}

	public HttpClientConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpClientConfigurationException(String message) {
		super(message);
	}

	public HttpClientConfigurationException(Throwable cause) {
		super(cause);
	}
}

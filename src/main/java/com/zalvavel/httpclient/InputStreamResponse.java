/*
 * Pairs a reply's status and content type with its raw body stream, which may be null for errors.
 */
package com.zalvavel.httpclient;

import java.io.InputStream;

public class InputStreamResponse extends Response {

	private InputStream _response;

	public InputStreamResponse(InputStream response, int httpCode, String contentType) {
		super(httpCode, contentType);
		_response = response;
	}

	public InputStream getResponseStream() {
		return _response;
	}
}

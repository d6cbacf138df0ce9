/*
 * Extends Response by keeping the reply body as a string alongside the status code and content
 * type.
 */
package com.zalvavel.httpclient;

public class StringResponse extends Response {

	private String _response;
	
	public StringResponse(final String response, final int httpCode, final String contentType) {
		super(httpCode, contentType);
		_response = response;
	}
	
	public String getResponseString() {
		return _response;
	}
	
}

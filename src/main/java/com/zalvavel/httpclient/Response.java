/*
 * Holds an HTTP reply's status code and content type, both set once by the constructor and read
 * through getters.
 */
package com.zalvavel.httpclient;

public class Response {

	private int _httpCode;
	private String _contentType;
	
	public Response(final int httpCode, final String contentType) {
		_httpCode = httpCode;
		_contentType = contentType;
	}
	
	public int getHttpCode() {
		return _httpCode;
	}
	
	public String getContentType() {
		return _contentType;
	}
	
}

/*
 * Reply content types. asUrlParameter gives the lowercase constant name, so PDF becomes pdf, and
 * XML's type drives HttpClient's parse check.
 */
package com.zalvavel.httpclient;

public enum MediaType {

	XML("text/xml"), CSV("text/csv"), HTML("text/html"), PDF("application/pdf");

	private String _contentType;

	MediaType(String contentType) {
		_contentType = contentType;
	}

	public String getContentType() {
		return _contentType;
	}

	public String asUrlParameter() {
		return name().toLowerCase();
	}
}

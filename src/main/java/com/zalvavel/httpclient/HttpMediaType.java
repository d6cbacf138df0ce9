/*
 * Maps file kinds to MIME types for request bodies, as returned by FileUtils when HttpClient picks
 * a body content type. Several constants share one type, such as EXE, IPA, APK and OCTET_STREAM,
 * so a content type does not identify a single constant.
 */
package com.zalvavel.httpclient;

public enum HttpMediaType {

	XML("text/xml"), TXT("text/plain"), URL("text/plain"), CSV("text/csv"), HTML("text/html"), HTM("text/html"), JPG("image/jpeg"), JPEG("image/jpeg"), PNG(
			"image/png"), BMP("image/bmp"), GIF("image/gif"), IMAGE_XML("image/xml"), PDF("application/pdf"), DOC("application/msword"), ZIP("application/zip"), EXE(
					"application/octet-stream"), IPA("application/octet-stream"), APK("application/octet-stream"), ATOM_XML("application/atom+xml"), FORM_URLENCODED(
							"application/x-www-form-urlencoded"), OCTET_STREAM("application/octet-stream"), XHTML_XML("application/xhtml+xml"), DOWNLOAD(
									"application/x-download"), JSON("application/json"), FLV("video/x-flv"), FORM_DATA("multipart/form-data"), SHUNRA("application/zip"), MP3(
											"audio/mpeg");

	private String _contentType;

	HttpMediaType(String contentType) {
		_contentType = contentType;
	}

	public String getContentType() {
		return _contentType;
	}
}

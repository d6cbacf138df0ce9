package com.zalvavel.httpclient.utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Utils for working with URLs
 */
public class UrlUtils {

	/**
	 * The default Http charset.
	 */
	public static final String CHARSET = "ISO-8859-1";

	/**
	 *
	 * @param value    the string to encode
	 * @param encoding Encoding scheme to use. Specify null to use the default Http charset {@link #CHARSET}
	 * @return the encoded String
	 */
	public static String encode(final String value, final String encoding)
	{
		String encoded;
		try {
			String encodingToUse = getEncoding(encoding);
			encoded = URLEncoder.encode(value, encodingToUse);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name does not fail: the value comes back unencoded.
			encoded = value;
		}
		return encoded;
	}

	/**
	 *
	 * @param value    the string to decode
	 * @param encoding Encoding scheme to use. Specify null to use the default Http charset {@link #CHARSET}
	 * @return the decoded String
	 */
	public static String decode(final String value, final String encoding)
	{
		String decoded;
		try {
			String encodingToUse = getEncoding(encoding);
			decoded = URLDecoder.decode(value, encodingToUse);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name returns the value undecoded.
			decoded = value;
		}
		return decoded;
	}

	/**
	 * Decodes first, then re-encodes each component through the multi-argument URI constructor. An
	 * already-encoded URL is therefore not encoded twice: "a%20b" and "a b" both give "a%20b". A
	 * literal "+" turns into a space.
	 */
	public static URL encodeURL(final String value, final String encoding)
			throws UnsupportedEncodingException, URISyntaxException, MalformedURLException {

		String encodingToUse = getEncoding(encoding);
		String decodedURL = URLDecoder.decode(value, encodingToUse);
		URL url = new URL(decodedURL);
		URI uri = new URI(
				url.getProtocol(), url.getUserInfo(), url.getHost(),url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		return uri.toURL();
	}

	public static boolean isErrorCode(int code) {
		return code >= 300;
	}

	/**
	 * Null means ISO-8859-1. Any other name is passed through unchecked.
	 */
	protected static String getEncoding(final String encoding) {
		String encodingToUse = encoding;
		if (encodingToUse == null) {
			encodingToUse = CHARSET;
		}
		return encodingToUse;
	}
}

/*
 * Builds a request URL from an address, a Request and optional credentials, sends it over
 * HttpURLConnection, and turns the reply into text, a value map, a list, a list of maps, a dom4j
 * document or a raw stream. Each send goes through buildUrl, then sendRequest, which picks a body
 * content type and writes the body, then getResponse, which picks the normal or error stream. The
 * reply is then read as text or returned as a stream. Only replies whose content type contains
 * text/xml are parsed; other replies give empty results or null. The proxy and the default
 * protocol are static, so every instance shares them.
 */
package com.zalvavel.httpclient;

import com.zalvavel.httpclient.utils.FileUtils;
import com.zalvavel.httpclient.utils.StringUtils;
import com.zalvavel.httpclient.utils.UrlUtils;
import com.zalvavel.httpclient.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {

	private static final Logger _logger = LoggerFactory.getLogger(HttpClient.class);

	public static final String PROTOCOL_PREFIX = "https://";
	public static final String LOCAL_PROTOCOL_PREFIX = "http://";
	public static final String DEFAULT_ADDRESS = "https://www.zalvavel.com/";

	private String _address;
	private Credentials _credentials;
	private DocumentBuilder _documentBuilder = null;

	/**
	 * Static, so setProxy changes the proxy for connections opened by every instance and by the
	 * static sendRequest methods.
	 */
	private static Proxy _proxy;
	private static String _defaultProtocol = PROTOCOL_PREFIX;
	/**
	 * Copied from the static default when an instance is created, so setDefaultProtocol only
	 * affects clients built afterwards.
	 */
	private String _protocol = _defaultProtocol;
	/**
	 * True only when the protocol was set to plain http. In that case buildUrl downgrades a stored
	 * https address.
	 */
	private boolean _useLocalProtocol = false;

	/**
	 * setAddress runs while _protocol still holds the default, so an address without a scheme gets
	 * the default protocol prefix.
	 */
	public HttpClient(String address, Credentials credentials) {
		setAddress(address);
		_credentials = credentials;
	}

	public static void setDefaultProtocol(String protocol) {
		assertProtocol(protocol);
		_defaultProtocol = protocol;
	}

	/**
	 * Does not rewrite an address already stored. Only later setAddress calls use the new prefix,
	 * and buildUrl's downgrade covers https addresses when http is chosen.
	 */
	public void setProtocol(String protocol) {
		_logger.trace("Setting http client protocol to: {}", protocol);
		assertProtocol(protocol);
		_protocol = protocol;
		_useLocalProtocol = LOCAL_PROTOCOL_PREFIX.equals(protocol);
	}

	private static void assertProtocol(String protocol) {
		// A plain assert, so the check only runs when the JVM has assertions enabled.
		assert (PROTOCOL_PREFIX.equals(protocol) || LOCAL_PROTOCOL_PREFIX.equals(protocol));
	}

	public HttpClient(Credentials credentials) {
		this(DEFAULT_ADDRESS, credentials);
	}

	public Map<String, String> sendValuesRequest(Request request, Set<String> requiredProperties) throws HttpClientException {
		StringResponse response = sendTextRequest(request);
		Map<String, String> responseValues = parseResponse(requiredProperties, response);

		return responseValues;
	}

	/**
	 * Returns an empty mutable map, not null, when the reply is not XML. Otherwise XmlUtils
	 * flattens the XML, receiving requiredProperties and the skip depth from
	 * getNLevelsToSkipInResult.
	 */
	protected Map<String, String> parseResponse(Set<String> requiredProperties, StringResponse response) throws HttpClientException {
		Map<String, String> responseValues = new HashMap<>();

		if (isXmlContentType(response)) {
			responseValues = XmlUtils.parseResponse(response.getResponseString(), null, requiredProperties, getNLevelsToSkipInResult());

			if (_logger.isInfoEnabled()) {
				_logger.info("Response values: " + responseValues);
			}
		}

		return responseValues;
	}

	public Document sendDocumentRequest(Request request) throws HttpClientException {
		StringResponse response = sendTextRequest(request);
		// Stays null for replies that are not XML, so callers must check for null.
		Document doc = null;
		if (isXmlContentType(response)) {
			doc = buildDocument(response.getResponseString());
		}
		return doc;
	}

	public List<String> sendListValuesRequest(Request request, String xpath) throws HttpClientException {
		StringResponse response = sendTextRequest(request);
		List<String> responseValues = new LinkedList<>();

		if (isXmlContentType(response)) {
			responseValues = XmlUtils.parseListResponse(response.getResponseString(), xpath, null);

			if (_logger.isInfoEnabled()) {
				_logger.info("Response values: " + responseValues);
			}
		}

		return responseValues;
	}

	public List<Map<String, String>> sendListMapValuesRequest(Request request, String xpath, Set<String> requiredItems) throws HttpClientException {
		StringResponse response = sendTextRequest(request);
		List<Map<String, String>> responseValues = new LinkedList<>();

		if (isXmlContentType(response)) {
			responseValues = XmlUtils.parseListMapResponse(response.getResponseString(), xpath, requiredItems, getNLevelsToSkipInResult());

			if (_logger.isInfoEnabled()) {
				_logger.info("Response values: " + responseValues);
			}
		}

		return responseValues;
	}

	private boolean isXmlContentType(Response response) {
		String contentType = response.getContentType();
		// A substring match, so a header such as text/xml; charset=UTF-8 counts as XML, while
		// application/xml does not.
		if (contentType != null && contentType.contains(MediaType.XML.getContentType())) {
			return true;
		}
		return false;
	}

	/**
	 * Subclasses can override the number of XML levels the parsers skip before collecting values;
	 * the default is 2.
	 */
	protected int getNLevelsToSkipInResult() {
		return 2;
	}

	/**
	 * Adds the admin flag with the string value true only when asAdmin is true. A false value adds
	 * nothing rather than an explicit false.
	 */
	protected void asAdmin(boolean asAdmin, List<ParameterValue> parameters) {
		if (asAdmin) {
			String paramName = GenericParameter.ADMIN.asUrlParameter();
			addParameter(parameters, paramName, Boolean.toString(asAdmin));
		}
	}

	private URL buildUrl(Request request) throws HttpClientException {
		if (request == null) {
			throw new IllegalArgumentException("Invalid request.");
		}
		String address = _address;
		if (_useLocalProtocol && address.startsWith(PROTOCOL_PREFIX)) {
			address = _address.replaceFirst("s", "");
		}
		RequestUrlBuilder urlBuilder = new RequestUrlBuilder(address);
		urlBuilder.addRequest(request);
		// Credentials are encoded with the request's own encoding, which stays null unless
		// setEncoding was called.
		if (_credentials != null) {
			urlBuilder.addCredentials(_credentials, request.getEncoding());
		}
		String urlStr = urlBuilder.getUrl();
		URL url;
		try {
			// Raw string parameters are appended verbatim after the built URL; no separator is
			// added here.
			if (!StringUtils.isEmpty(request.getStringParameters())) {
				urlStr = urlStr + request.getStringParameters();
			}
			url = new URL(urlStr);
			if (_logger.isInfoEnabled()) {
				_logger.info("URL = " + RequestUrlBuilder.getURLForPrinting(urlStr));
			}
		} catch (MalformedURLException e) {
			throw new HttpClientException("Failed to build URL for request " + request, e);
		}
		return url;
	}

	protected StringResponse sendTextRequest(Request request) throws HttpClientException {
		if (_logger.isInfoEnabled()) {
			_logger.info("Processing request " + request);
		}
		// buildUrl runs outside the try, so its HttpClientException and IllegalArgumentException
		// pass through unchanged. Only I/O failures are wrapped below.
		URL url = buildUrl(request);
		try {
			InputStreamResponse response = sendRequest(request, url);

			return readResponse(response);

		} catch (IOException e) {
			throw new HttpClientException("Error while processing HTTP request for URL " + RequestUrlBuilder.getURLForPrinting(url.toString()) + " : "
					+ e.getLocalizedMessage(), e);
		}
	}

	private StringResponse readResponse(InputStreamResponse response) throws HttpClientException, UnsupportedEncodingException, IOException {
		InputStream stream = response.getResponseStream();
		// An error status whose connection gave no error stream arrives here as a null stream.
		if (stream == null) {
			throw new HttpClientException("No stream received from http connection");
		}
		InputStreamReader inputStreamReader = new InputStreamReader(stream, "UTF-8");
		BufferedReader bufferReader = new BufferedReader(inputStreamReader);
		try {
			StringBuilder builder = new StringBuilder();
			String outputString;
			// readLine drops line terminators, and lines are rejoined with a single newline and no
			// trailing one. For example, a\r\nb\n becomes a\nb.
			while ((outputString = bufferReader.readLine()) != null) {
				if (builder.length() != 0) {
					builder.append("\n");
				}
				builder.append(outputString);
			}

			String responseString = builder.toString();
			if (_logger.isInfoEnabled()) {
				_logger.info("Response: " + responseString);
			}

			StringResponse stringResponse = new StringResponse(responseString, response.getHttpCode(), response.getContentType());
			return stringResponse;
		} finally {
			// Closing the reader also closes the connection's underlying stream.
			bufferReader.close();
		}
	}

	private InputStreamResponse sendRequest(Request request, URL url) throws IOException {
		byte[] content = request.getContent();
		String contentType = null;
		// A body content type is set only when there is content and an item ID whose media type
		// FileUtils returns. Otherwise no Content-Type header is sent.
		if (content != null) {
			String resourceId = request.getItemId();
			if (resourceId != null) {
				HttpMediaType mediaType = FileUtils.getFileContentType(resourceId);
				if (mediaType != null) {
					contentType = mediaType.getContentType();
				}
			}
		}
		InputStreamResponse response = sendRequest(url, content, contentType);
		return response;
	}

	public static InputStreamResponse sendRequest(URL url) throws IOException {
		return sendRequest(url, null, null);
	}

	public static InputStreamResponse sendRequest(URL url, byte[] content, String contentType) throws IOException {
		HttpURLConnection connection = openConnection(url);
		if (content != null) {

			if (contentType != null) {
				connection.setRequestProperty("Content-Type", contentType);
			}

			connection.connect();
			// The body is buffered in memory, then copied to the connection's output stream after
			// connecting.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			outStream.write(content);
			outStream.writeTo(connection.getOutputStream());
			outStream.close();
		}

		InputStreamResponse response = getResponse(connection);
		return response;
	}

	private static HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection connection;
		if (_proxy != null) {
			connection = (HttpURLConnection)url.openConnection(_proxy);
		} else {
			connection = (HttpURLConnection)url.openConnection();
		}
		// Output is enabled on every connection so that a body can be written whenever content is
		// present.
		connection.setDoOutput(true);
		return connection;
	}

	private static InputStreamResponse getResponse(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		String contentType = connection.getContentType();

		InputStream stream = null;
		// For error codes the error stream is read instead, because HttpURLConnection's
		// getInputStream throws for 4xx and 5xx statuses.
		if (UrlUtils.isErrorCode(code)) {
			String urlForPrinting = RequestUrlBuilder.getURLForPrinting(connection.getURL().toString());
			_logger.error("Request: " + urlForPrinting + " returned with error code " + code + " and content type " + contentType);
			stream = connection.getErrorStream();
		} else {
			stream = connection.getInputStream();
		}

		InputStreamResponse response = new InputStreamResponse(stream, code, contentType);
		return response;
	}

	/**
	 * On success, returns the live response stream; the caller owns it and must close it. On an
	 * error code, the body is read as text. If that body is XML carrying an error message value,
	 * the message becomes the exception text; otherwise the exception names the URL and the status
	 * code.
	 */
	protected InputStream sendDataRequest(Request request) throws HttpClientException {
		if (_logger.isInfoEnabled()) {
			_logger.info("Processing request " + request);
		}
		URL url = buildUrl(request);
		try {
			InputStreamResponse response = sendRequest(request, url);
			if (UrlUtils.isErrorCode(response.getHttpCode())) {

				StringResponse errorResponse = readResponse(response);

				Map<String, String> responseValues = parseResponse(null, errorResponse);
				String errorMessage = getResponseValue(GenericParameter.ERROR_MESSAGE, responseValues);
				if (errorMessage == null) {
					throw new HttpClientException("Request for URL " + RequestUrlBuilder.getURLForPrinting(url.toString()) + " failed with code " + response.getHttpCode());
				} else {
					throw new HttpClientException(errorMessage);
				}
			} else {
				InputStream stream = response.getResponseStream();
				return stream;
			}

		} catch (IOException e) {
			throw new HttpClientException("Error while processing HTTP request for URL " + RequestUrlBuilder.getURLForPrinting(url.toString()) + " : "
					+ e.getLocalizedMessage(), e);
		}
	}

	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		if (StringUtils.isEmpty(address)) {
			_address = DEFAULT_ADDRESS;
		} else {
			String addrLowercase = address.toLowerCase();
			if (addrLowercase.startsWith(PROTOCOL_PREFIX) || addrLowercase.startsWith(LOCAL_PROTOCOL_PREFIX)) {
				_address = address;
			} else {
				_address = _protocol + address;
			}
			if (!_address.endsWith("/")) {
				_address += "/";
			}
		}
	}

	private Document buildDocument(String xml) throws HttpClientException {
		try {
			// The builder is created lazily and kept on the instance. The document itself is read
			// by XmlUtils from the UTF-8 bytes of the string.
			if (_documentBuilder == null) {
				_documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			}
			byte[] bytes = xml.getBytes("UTF-8");
			InputStream input = new ByteArrayInputStream(bytes);
			Document doc = XmlUtils.read(input);
			return doc;
		} catch (ParserConfigurationException e) {
			throw new HttpClientException("Cannot parse XML documents.", e);
		} catch (DocumentException e) {
			throw new HttpClientException("Failed to parse XML document: " + xml, e);
		} catch (IOException e) {
			throw new HttpClientException("Failed to parse XML document: " + xml, e);
		}
	}

	/**
	 * Each list this returns starts with the XML response format parameter, matching the XML-only
	 * parsing in this class.
	 */
	public List<ParameterValue> initParameters() {
		List<ParameterValue> parameters = new LinkedList<>();
		addParameter(parameters, GenericParameter.RESPONSE_FORMAT, ResponseFormat.XML.asUrlParameter());
		return parameters;
	}

	protected static void addParameter(List<ParameterValue> parameters, String name, String value) {
		ParameterValue paramValue = new ParameterValue(name, value);
		parameters.add(paramValue);
	}

	protected void addParameter(List<ParameterValue> parameters, IParameter parameter, String value) {
		ParameterValue paramValue = new ParameterValue(parameter, value);
		parameters.add(paramValue);
	}

	/**
	 * Looks the value up by the parameter's URL name. The map must not be null, or a
	 * NullPointerException follows.
	 */
	public String getResponseValue(IParameter parameter, Map<String, String> responseValues) {
		String value = responseValues.get(parameter.asUrlParameter());
		return value;
	}

	/**
	 * A reply without a status counts as a failure. The exception message is the error message
	 * value, which may itself be null.
	 */
	protected String getStatus(Map<String, String> responseValues) throws HttpClientException {
		String status = getResponseValue(GenericParameter.STATUS, responseValues);
		if (status == null) {
			String errorMessage = getResponseValue(GenericParameter.ERROR_MESSAGE, responseValues);
			throw new HttpClientException(errorMessage);
		}
		return status;
	}

	public static void setProxy(Proxy proxy) {
		_proxy = proxy;
	}

	/**
	 * Installs a JVM-wide default Authenticator, so it affects every connection in the process,
	 * not only this client's.
	 */
	public static void setProxyCredentials(String user, String password) {
		Authenticator authenticator = new HttpClientAuthenticator(user, password);
		Authenticator.setDefault(authenticator);
	}

	@Override
	public String toString() {
		ReflectionToStringBuilder toStringBuilder = new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		// Leaves the cached document builder out of the reflective string.
		toStringBuilder.setExcludeFieldNames("_documentBuilder");
		return toStringBuilder.toString();
	}
}

/*
 * Client for repository items that can upload, delete, download and list them. Each call builds
 * its parameters, usually starting from initParameters, and encodes the resource path with
 * encodeResource. It then wraps both in a Request of the matching RequestType and sends it through
 * one of the inherited send methods. Upload and delete return the status taken from the response
 * values, download returns the raw stream, and list returns the values found at ITEMS_XPATH.
 */
package com.zalvavel.httpclient.repository;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.Request;
import com.zalvavel.httpclient.RequestType;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class RepositoriesHttpClient extends HttpClient {
	
	/**
	 * Absolute path from the response root that selects each item element in a listing.
	 */
	private static final String ITEMS_XPATH = "/response/items/item";
	
	public RepositoriesHttpClient(String address, Credentials credentials) {
		super(address, credentials);
	}

	public String upload(String resource, byte[] content) throws HttpClientException {
		final List<ParameterValue> parameters = initParameters();
		// The short overload always sends overwrite=true.
		addParameter(parameters, "overwrite", "true");
		
		return upload(resource, content, parameters);
	}
	
	/**
	 * This overload does not call initParameters, so the given list is sent exactly as passed.
	 */
	public String upload(String resource, byte[] content, List<ParameterValue> parameters) throws HttpClientException {
		resource = encodeResource(resource);
		final Request request = new Request(RequestType.UPLOAD_REPOSITORY_ITEM, resource, parameters);
		request.setContent(content);
		
		final Map<String, String> responseValues = sendValuesRequest(request, null);
		final String status = getStatus(responseValues);
		
		return status;
	}
	
	public String delete(String resource) throws HttpClientException {
		return delete(resource, false);
	}

	public String delete(String resource, boolean force) throws HttpClientException {
		final List<ParameterValue> parameters = initParameters();
		// Sent as the text "true" or "false"; the one-argument overload sends false.
		addParameter(parameters, "force", String.valueOf(force));
		resource = encodeResource(resource);
		
		final Request request = new Request(RequestType.DELETE_REPOSITORY_ITEM, resource, parameters);
		
		final Map<String, String> responseValues = sendValuesRequest(request, null);
		final String status = getStatus(responseValues);
		return status;
	}
	
	public InputStream download(String resource) throws HttpClientException {
		final List<ParameterValue> parameters = initParameters();
		resource = encodeResource(resource);
		
		final Request request = new Request(RequestType.DOWNLOAD_REPOSITORY_ITEM, resource, parameters);
		
		// The stream is returned unread, and closing it is left to the caller.
		final InputStream stream = sendDataRequest(request);
		
		return stream;
	}
	
	public List<String> list(String resource) throws HttpClientException {
		
		final List<ParameterValue> inputParameters = null;
		return list(resource, inputParameters);
	}
	
	public List<String> list(String resource, List<ParameterValue> inputParameters) throws HttpClientException {

		final List<ParameterValue> parameters = initParameters();
		
		if (inputParameters != null) {
			parameters.addAll(inputParameters);
		}
		
		resource = encodeResource(resource);
		
		final Request request = new Request(RequestType.LIST_REPOSITORY_ITEMS, resource, parameters);
		
		final List<String> items = sendListValuesRequest(request, ITEMS_XPATH);
		
		return items;
	}

	private String encodeResource(String resource) {
		// Only surrounding whitespace and spaces are handled, so " my dir/a b.txt" becomes
		// "my%20dir/a%20b.txt" and other characters go out unchanged. A null resource throws at
		// trim.
		final String encodedResource = resource.trim().replace(" ", "%20");
		
		return encodedResource;
	}
	
	@Override
	protected int getNLevelsToSkipInResult() {
		// Fixed at 1 for every repository request.
		return 1;
	}
}

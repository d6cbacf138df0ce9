package com.zalvavel.httpclient.cradle;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.Request;
import com.zalvavel.httpclient.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CradlesHttpClient extends HttpClient {

	public CradlesHttpClient(final String address, final Credentials credentials) {
		super(address, credentials);
	}

	/**
	 * Cradle results are read with one level of the response skipped.
	 */
	@Override
	protected int getNLevelsToSkipInResult() {
		return 1;
	}
	
	/**
	 * List cradles.
	 *  
	 * @param inputParameters - optional additional parameters 
	 * @return a list of cradles, or null if there was no response
     * @throws HttpClientException if the request fails
	 */
	public List<CradleResult> listCradles(final List<ParameterValue> inputParameters) throws HttpClientException {
		
		final List<ParameterValue> parameters = initParameters();
		// Caller parameters follow the ones from initParameters, and a null list adds none.
		if (inputParameters != null) {
			parameters.addAll(inputParameters);
		}
		
		final Request request = new Request(RequestType.LIST_CRADLES, parameters);
		final List<Map<String, String>> responseValues = 
				sendListMapValuesRequest(request, null, null);
		
		// A missing response gives null, which the caller must tell apart from an empty list of
		// cradles.
		if (responseValues == null) {
			return null;
		}
		
		// One result per returned map, in response order.
		List<CradleResult> cradleResultList = new ArrayList<CradleResult>(responseValues.size());
		for (Map<String, String> cradleMap : responseValues) {
			final CradleResult cradleResult = new CradleResult(cradleMap);
			cradleResultList.add(cradleResult);
		}
		
		return cradleResultList;
	}
	
	/**
	 * Get cradle information
	 * 
	 * @param cradleId - the cradle ID
	 * @return information regarding the cradle
	 * @throws HttpClientException if the request fails
	 */
	public CradleResult cradleInfo(final String cradleId) throws HttpClientException {
		
		final List<ParameterValue> parameters = initParameters();
		// The cradle id becomes the item id, so it is appended to the path as "/" plus the id,
		// unencoded, when non-empty.
		final Request request = new Request(RequestType.CRADLE_INFO, cradleId, parameters);
		final Map<String, String> responseValues = sendValuesRequest(request, null);
		return new CradleResult(responseValues);
	}
}

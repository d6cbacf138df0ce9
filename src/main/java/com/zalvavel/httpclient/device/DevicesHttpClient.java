/*
 * Fetches device records from the server, either one by id or as a filtered list, and wraps each
 * returned key/value map in a DeviceResult. Each call builds a fresh parameter list, adds the
 * caller's filters and the admin flag, sends a Request and converts the response.
 */
package com.zalvavel.httpclient.device;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.Request;
import com.zalvavel.httpclient.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DevicesHttpClient 
extends HttpClient {

	public DevicesHttpClient(String address, Credentials credentials) {
		super(address, credentials);
	}

	@Override
	protected int getNLevelsToSkipInResult() {
		return 1;
	}

	public DeviceResult deviceInfo(String deviceId, boolean asAdmin) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		asAdmin(asAdmin, parameters);
		
		Request request = new Request(RequestType.DEVICE_INFO, deviceId, parameters);
		Map<String, String> responseValues = sendValuesRequest(request, null);
		
		return new DeviceResult(responseValues);
	}

	/**
	 * Same as the three-argument form, with no extra string parameters.
	 */
	public List<DeviceResult> listDevices(List<ParameterValue> inputParameters, boolean asAdmin) throws HttpClientException {
		return listDevices(inputParameters, asAdmin, null);
	}

	public List<DeviceResult> listDevices(List<ParameterValue> inputParameters, boolean asAdmin, String stringParameters) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		// Null filters are allowed; the caller's entries go in after the initial parameters and
		// before the admin flag.
		if (inputParameters != null) {
			parameters.addAll(inputParameters);
		}
		asAdmin(asAdmin, parameters);
		
		Request request = new Request(RequestType.LIST_DEVICES, parameters, stringParameters);
		
		List<Map<String, String>> responseValues = sendListMapValuesRequest(request, null, null);
		// A null response yields null, not an empty list, so callers must check for both.
		if (responseValues == null) {
			return null;
		}
		
		// One DeviceResult per returned map, kept in the order the response gave them.
		List<DeviceResult> deviceResultList = new ArrayList<DeviceResult>(responseValues.size());
		DeviceResult deviceResult;
		for (Map<String, String> deviceMap : responseValues) {
			deviceResult = new DeviceResult(deviceMap);
			deviceResultList.add(deviceResult);
		}
		
		return deviceResultList;
	}
}

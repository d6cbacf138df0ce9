/*
 * Wraps one device's response map as a result keyed by DeviceParameter.
 */
package com.zalvavel.httpclient.device;

import com.zalvavel.httpclient.AbstractResult;

import java.util.Map;

public class DeviceResult extends AbstractResult<DeviceParameter> {

	protected DeviceResult(Map<String, String> responseValues) {
		super(responseValues);
	}

}

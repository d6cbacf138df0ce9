/*
 * Names the device fields that device requests and results use. Each one maps to a URL parameter
 * name, which is either given to the constructor or derived once from the constant name.
 */
package com.zalvavel.httpclient.device;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum DeviceParameter implements IParameter {
	DEVICE_ID,
	IMEI,
	PHONE_NUMBER,
	IMSI,
	WIFI_MAC_ADDRESS,
	LOCATION,
	CRADLE_ID,
	OPERATOR_NAME("operator.name"),
	OPERATOR_COUNTRY("operator.country"),
	OPERATOR_CODE("operator.code"),
	LANGUAGE,
	MANUFACTURER,
	MODEL,
	FIRMWARE,
	DISTRIBUTOR,
	DESCRIPTION,
	OS,
	OS_VERSION,
	ROLES,
	ROLE,
	STATUS,
	MODE,

	USER_PARAMS_PREFIX("dynamicField"),
	ADDITIONAL_PARAMS_PREFIX("additionalParam"),
	CAPABILITY_PREFIX("capability"),
	
	RESOLUTION,
	IN_USE,
	AVAILABLE,
		
	AVAILABLE_TO,
	ALLOCATED_TO,
	OPERABILITY_RATING__SCORE,
	OPERABILITY_RATING__DESCRIPTION,
	POWER_SOURCE("powerSupply.source"),
	OFFLINE_CHARGING("powerSupply.offlineCharging"),
	LINK_TYPE("link.type");
	
	/**
	 * Stays null until the first asUrlParameter call on a constant without an explicit name, then
	 * holds the derived name so later calls return it directly.
	 */
	private String _urlParam = null;
	private DeviceParameter() {		
	}
	private DeviceParameter(String urlParam) {
		_urlParam = urlParam;
	}

	@Override
	public String asUrlParameter() {
		if (_urlParam!= null) {
			return _urlParam;
		}
		// a double underscore separates nested properties, e.g. operabilityRating.score
		String name = name().replace("__", ".");
		// For example, OPERABILITY_RATING__SCORE reaches toCamelCase as OPERABILITY_RATING.SCORE.
		_urlParam = StringUtils.toCamelCase(name, "_");
		return _urlParam;
	}
}

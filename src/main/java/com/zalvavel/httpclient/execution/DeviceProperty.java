/*
 * Device fields requested when listing devices; ExecutionsHttpClient turns each name into a URL
 * name with StringUtils.toCamelCase and requires them all.
 */
package com.zalvavel.httpclient.execution;

import com.zalvavel.httpclient.utils.StringUtils;

public enum DeviceProperty {
	DEVICE_ID,
	MANUFACTURER,
	MODEL,
	DESCRIPTION,
	FIRMWARE,
	PHONE_NUMBER,
	LOCATION,

	OS,
	OS_VERSION,
	RESOLUTION,
	
	OPERATOR,
	AVAILABLE,

	RESERVED,
	RESERVED_TO,
	IN_USE_BY;

	public String asUrlParameter() {
		return StringUtils.toCamelCase(name(), "_");
	}
}

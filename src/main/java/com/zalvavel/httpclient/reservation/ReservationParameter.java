/*
 * Enum of reservation fields whose URL parameter name comes from passing the constant's name and
 * "_" to StringUtils.toCamelCase, recomputed on each call.
 */
package com.zalvavel.httpclient.reservation;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum ReservationParameter implements IParameter {

	RESOURCE_IDS,
	RESOURCE_ID,
	DESCRIPTION,
	STATUS,
	RESERVED_TO,
	RESERVED_BY,
	ID, 
	START_TIME,
	END_TIME,
	LAST_MODIFIED, 
	ADMIN,
	SCOPE,
	CREATED,
	
	;
	
	@Override
	public String asUrlParameter() {
		return StringUtils.toCamelCase(name(), "_");
	}
}

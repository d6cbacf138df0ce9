/*
 * Names the two report request options: ATTACHMENT carries an attachment path, TYPE the attachment
 * type.
 */
package com.zalvavel.httpclient.execution;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum ReportParameter
implements IParameter {
	ATTACHMENT,
	TYPE;
	
	@Override
	public String asUrlParameter() {
		return StringUtils.toCamelCase(name(), "_");
	}
}

/*
 * Base for typed results. It wraps the flat map of response values and looks values up in three
 * ways: by a parameter's URL name, by that name plus a dot and a suffix, or by a raw key. Each
 * lookup returns null when the map itself is null.
 */
package com.zalvavel.httpclient;

import com.zalvavel.httpclient.utils.DataObject;

import java.util.Map;

public abstract class AbstractResult<T extends IParameter> extends DataObject {

	private Map<String, String> _responseValues;

	protected AbstractResult(Map<String, String> responseValues) {
		_responseValues = responseValues;
	}

	public String getResponseValue(T parameter) {
		if (_responseValues == null) {
			return null;
		}
		return _responseValues.get(parameter.asUrlParameter());
	}

	public String getResponseValue(T parameter, String parameterNamePostfix) {
		if (_responseValues == null) {
			return null;
		}
		return _responseValues.get(parameter.asUrlParameter() + "." + parameterNamePostfix);
	}

	public String getResponseValue(String parameterName) {
		if (_responseValues == null) {
			return null;
		}
		return _responseValues.get(parameterName);
	}
}

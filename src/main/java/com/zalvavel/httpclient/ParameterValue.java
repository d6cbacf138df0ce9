/*
 * Holds one name and value pair for a request. The name comes either from a string or from an
 * IParameter's URL name.
 */
package com.zalvavel.httpclient;

import com.zalvavel.httpclient.utils.DataObject;
import com.zalvavel.httpclient.utils.StringUtils;

public class ParameterValue extends DataObject {

	private String _name;
	private String _value;

	public ParameterValue(String name, String value) {
		_name = name;
		_value = value;
	}

	public ParameterValue(IParameter parameter, String value) {
		this(parameter.asUrlParameter(), value);
	}

	/**
	 * A non-empty postfix is joined with a dot, so the name item with postfix 2 becomes item.2. A
	 * null or empty postfix keeps the plain name.
	 */
	public ParameterValue(IParameter parameter, String parameterNamePostfix, String value) {
		this(parameter, value);
		if (!StringUtils.isEmpty(parameterNamePostfix)) {
			_name += "." + parameterNamePostfix;
		}
	}

	public String getParameter() {
		return _name;
	}

	public String getValue() {
		return _value;
	}
}

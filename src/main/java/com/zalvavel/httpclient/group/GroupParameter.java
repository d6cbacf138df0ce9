/*
 * Enum of group fields whose URL parameter name is worked out on the first asUrlParameter call and
 * cached per constant in _urlParam.
 */
package com.zalvavel.httpclient.group;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum GroupParameter implements IParameter {

	
	ID,
	DESCRIPTION,
	LABEL
	
	;
	
	private String _urlParam = null;
	
	private GroupParameter() {
	}

	private GroupParameter(String urlParam) {
		_urlParam = urlParam;
	}
	
	@Override
	public String asUrlParameter() {
		
		if (_urlParam != null)	{
			return _urlParam;
		}
		
		// A double underscore becomes a dot before camel-casing, so nested names can be written as
		// constants; ID, DESCRIPTION and LABEL contain none.
		final String name = name().replace("__", ".");
		
		_urlParam = StringUtils.toCamelCase(name, "_");

		
		return _urlParam;
		
	} 
	

}

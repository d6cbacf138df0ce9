/*
 * Request parameter names for script execution and commands; each URL name comes from the constant
 * name through StringUtils.toCamelCase with "_" as separator.
 */
package com.zalvavel.httpclient.execution;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum ScriptExecutionParameter
implements IParameter {
	SCRIPT_KEY,
	SCRIPT_NAME,
	ENTITY_TYPE,
	PARAM,
	SECURED_PARAM,
	ASYNC,
	RECORD_VIDEO,
	EXECUTION_ID,
	FORMAT,
	
	DUT,
	COMMAND,
	SUBCOMMAND;

	@Override
	public String asUrlParameter() {
		return StringUtils.toCamelCase(name(), "_");
	}
}

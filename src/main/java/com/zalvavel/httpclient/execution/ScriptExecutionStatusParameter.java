/*
 * Field names of an execution status response. checkExecutionStatus requires all of them,
 * waitForExecution reads COMPLETED, createScriptExecutionResult the report fields and
 * updateReturnValue RETURN_VALUE.
 */
package com.zalvavel.httpclient.execution;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum ScriptExecutionStatusParameter
implements IParameter {
	EXECUTION_ID,
	FAILED_ACTIONS,
	FAILED_VALIDATIONS,
	STATUS,
	PROGRESS_PERCENTAGE,
	FLOW_END_CODE,
	REASON,
	
	COMPLETED,
	COMPLETION_CODE,
	COMPLETION_DESCRIPTION,
	
	REPORT_KEY,
	SINGLE_TEST_REPORT_URL,
	TEST_GRID_REPORT_URL,
	REPORT_PDF_URL,
	
	RETURN_VALUE,
	DESCRIPTION;

	@Override
	public String asUrlParameter() {
		return StringUtils.toCamelCase(name(), "_");
	}
}

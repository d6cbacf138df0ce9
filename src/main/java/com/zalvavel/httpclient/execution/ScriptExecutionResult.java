/*
 * Holds what a script start returns: the execution id, never null when built by
 * ExecutionsHttpClient, plus the report key and three report URLs, any of which may be null.
 * Values are set once in the constructor and have getters only.
 */
package com.zalvavel.httpclient.execution;

import com.zalvavel.httpclient.utils.DataObject;

public class ScriptExecutionResult 
extends DataObject {
	/**
	 * Pass this id to waitForExecution, executeCommand, stopPlay or endExecution.
	 */
	private String _executionId;
	private String _reportKey;
	private String _singleTestReportUrl;
	private String _testGridReportUrl;
	private String _reportPdfUrl;
	public ScriptExecutionResult(String executionId, String reportKey, String singleTestReportUrl, String testGridReportUrl, String reportPdfUrl) {
		super();
		_executionId = executionId;
		_reportKey = reportKey;
		_singleTestReportUrl = singleTestReportUrl;
		_testGridReportUrl = testGridReportUrl;
		_reportPdfUrl = reportPdfUrl;
	}
	
	public String getExecutionId() {
		return _executionId;
	}
	public String getReportKey() {
		return _reportKey;
	}
	public String getSingleTestReportUrl() {
		return _singleTestReportUrl;
	}
	public String getTestGridReportUrl() {
		return _testGridReportUrl;
	}
	public String getReportPdfUrl() {
		return _reportPdfUrl;
	}
}

/*
 * Carries the settings for starting an execution as one object instead of separate ParameterValue
 * entries. Callers fill it through the setters and read it back through the getters, and nothing
 * in the class checks the values. The flags use the Boolean wrapper, so they stay null until set,
 * while the timeout is a primitive long that reads 0 when never set. toString lists every field
 * except the timeout.
 */
package com.zalvavel.httpclient.execution;

import java.util.Map;

/**
 * Parameters for start execution request, instead of supplying them one by one as a ParameterValue
 */
public class StartExecutionParameters {
	
	private String _scriptName;
	/**
	 * Null means the flag was never set, which is a different state from false.
	 */
	private Boolean _report;
	private Boolean _video;
	private String _visibility;
	private String _entityType;
	private Map<String, String> _runtimeProperties;
	private long _executionTimeout;
	
	public StartExecutionParameters()	{
		
	}
	
	public String getScriptName() {
		return _scriptName;
	}
	
	public void setScriptName(String scriptName) {
		_scriptName = scriptName;
	}
	
	public Boolean getReport() {
		return _report;
	}
	
	public void setReport(Boolean report) {
		_report = report;
	}
	
	public Boolean getVideo() {
		return _video;
	}
	public void setVideo(Boolean video) {
		_video = video;
	}
	
	public String getVisibility() {
		return _visibility;
	}
	public void setVisibility(String visibility) {
		_visibility = visibility;
	}
	
	public String getEntityType() {
		return _entityType;
	}
	public void setEntityType(String entityType) {
		_entityType = entityType;
	}
	
	public Map<String, String> getRuntimeProperties() {
		return _runtimeProperties;
	}

	/**
	 * Stores the caller's map reference itself, so later changes to that map show through
	 * getRuntimeProperties.
	 */
	public void setRuntimeProperties(Map<String, String> runtimeProperties) {
		_runtimeProperties = runtimeProperties;
	}
	
	@Override
	public String toString() {
		return "StartExecutionParameters [_scriptName=" + _scriptName + ", _report=" + _report + ", _video=" + _video
				+ ", _visibility=" + _visibility + ", _entityType=" + _entityType + ", runtimeProperties=" + _runtimeProperties + "]";
	}

	public long getExecutionTimeout() {
		return _executionTimeout;
	}

	public void setExecutionTimeout(long _executionTimeout) {
		this._executionTimeout = _executionTimeout;
	}
}

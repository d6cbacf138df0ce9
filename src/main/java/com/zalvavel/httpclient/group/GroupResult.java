package com.zalvavel.httpclient.group;

import com.zalvavel.httpclient.AbstractResult;

import java.util.Map;

/**
 * Wraps a result of a group method
 */
public class GroupResult extends AbstractResult<GroupParameter> {

	/**
	 * Protected, so only this package or subclasses build results.
	 */
	protected GroupResult(Map<String, String> responseValues) {
		super(responseValues);
	}

}

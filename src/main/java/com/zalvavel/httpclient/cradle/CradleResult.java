/*
 * Passes one response's string map to AbstractResult, typed by CradleParameter; only this package
 * or subclasses may construct it.
 */
package com.zalvavel.httpclient.cradle;

import com.zalvavel.httpclient.AbstractResult;

import java.util.Map;

public class CradleResult extends AbstractResult<CradleParameter> {

	protected CradleResult(Map<String, String> responseValues) {
		super(responseValues);
	}

}

/*
 * Wraps response values in an AbstractResult keyed by ReservationParameter, which only this
 * package or subclasses can create.
 */
package com.zalvavel.httpclient.reservation;

import com.zalvavel.httpclient.AbstractResult;

import java.util.Map;

/**
 * Wraps the result of reservations methods
 */
public class ReservationResult extends AbstractResult<ReservationParameter> {
	
	protected ReservationResult(Map<String, String> responseValues) {
		super(responseValues);
	}
}

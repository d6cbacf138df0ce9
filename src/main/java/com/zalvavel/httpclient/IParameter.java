/*
 * Anything that can give its name as a URL parameter or response key.
 */
package com.zalvavel.httpclient;

public interface IParameter {

	public String asUrlParameter();

}

/*
 * Gives subclasses a toString built by reflection from the object's fields, prefixed with the
 * unqualified class name.
 */
package com.zalvavel.httpclient.utils;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DataObject {

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}

/*
 * Converts values to and from JSON text, using a new Jackson ObjectMapper on each call and
 * wrapping Jackson failures in HttpClientException.
 */
package com.zalvavel.httpclient.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvavel.httpclient.HttpClientException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JsonUtils {

	public static String writeValueAsString(Object value) throws HttpClientException {

		String valueStr;
		// Null becomes the empty string. Only a Collection or Map is turned into JSON; any other
		// value uses toString, so the String a stays a rather than becoming the quoted "a".
		if (value == null) {
			valueStr = "";
		} else if (value instanceof Collection || value instanceof Map) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				// For example, a list of "a" and "b" becomes ["a","b"].
				valueStr = mapper.writeValueAsString(value);
			} catch (IOException e) {
				throw new HttpClientException("Failed to write value '" + value + "' to json format: " + e.getMessage(),
						e);
			}
		} else {
			valueStr = value.toString();
		}

		return valueStr;
	}

	public static Object readValue(String valueStr, Class<List> valueClass) throws HttpClientException {

		Object value = null;

		// Null text yields null rather than an exception. "[1,2]" read with List.class gives a
		// list of two Integers.
		if (valueStr != null) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				value = mapper.readValue(valueStr, valueClass);

			} catch (IOException e) {
				throw new HttpClientException(
						"Failed to read value '" + valueStr + "' from json format: " + e.getMessage(), e);
			}
		}

		return value;
	}
}

/*
 * String helpers for blank checks, capitalization and camel-casing. They also turn the text that
 * List.toString and Map.toString produce back into collections, and asList decodes "%2C%20" inside
 * elements back to a comma and space.
 */
package com.zalvavel.httpclient.utils;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StringUtils {

	public static final String UTF8_CHARSET_NAME = "UTF-8";

	public static final boolean isEmpty(final String str) {
		// The trim check also treats whitespace-only text as empty, so "  " gives true.
		return str == null || str.isEmpty() || str.trim().isEmpty();
	}

	public static final String capitalize(String orig) {
		if (orig == null || orig.length() == 0) {
			return orig;
		}
		// For example, "a" gives "A" and "abc" gives "Abc".
		if (orig.length() == 1) {
			return orig.toUpperCase();
		}
		return Character.toUpperCase(orig.charAt(0)) + orig.substring(1);
	}

	public static String toCamelCase(String name, String delimeter) {
		// Each character of delimeter is a separate delimiter, and runs of delimiters produce no
		// empty tokens. toCamelCase("MEDIA_TYPE", "_") gives "mediaType", because the first token
		// stays lowercase while the builder is still empty.
		StringTokenizer tokenizer = new StringTokenizer(name.toLowerCase(), delimeter);
		// The result is never longer than the input, so its length is a safe starting capacity.
		StringBuilder builder = new StringBuilder(name.length());
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (builder.length() > 0) {
				token = capitalize(token);
			}
			builder.append(token);
		}
		return builder.toString();
	}
	
	public static List<String> asList(String str) {
		List<String> elements = null;
		// Text that is not wrapped in brackets returns null. "[]" or "[  ]" returns an empty list.
		if (str != null && str.startsWith("[") && str.endsWith("]")) {
			String elementsStr = str.substring(1, str.length() - 1);
			if (isEmpty(elementsStr)) {
				elements = new ArrayList<String>();
			}
			else {
				// Splitting happens only on exact ", ", so an element containing a comma and space
				// must arrive encoded: "[a%2C%20b, c]" gives "a, b" and "c". Copying into an
				// ArrayList also makes the result growable, unlike the Arrays.asList view.
				elements = Arrays.asList(elementsStr.split(", "));
				if (elements != null && !elements.isEmpty()) {
					List<String> decodedElements = new ArrayList<String>(elements.size());
					for (String element : elements) {
						String decodedElement = element.replace("%2C%20", ", ");
						decodedElements.add(decodedElement);
					}
					elements = decodedElements;
				}
			}
		}
		return elements;
	}
	
	public static Map<String, String> asMap(String str) {
		Map<String, String> map = null;
		// Text that is not wrapped in braces returns null. "{a=1, b=2}" gives a read-only map.
		// Guava throws IllegalArgumentException for "{}", for a duplicate key, or for an entry
		// without exactly one "=".
		if (str != null && str.startsWith("{") && str.endsWith("}")) {
			String elementsStr = str.substring(1, str.length() - 1);
			map = Splitter.on(", ").withKeyValueSeparator("=").split(elementsStr);
		}
		return map;
	}
}

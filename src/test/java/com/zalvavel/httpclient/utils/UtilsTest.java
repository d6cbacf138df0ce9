/*
 * Tests the static helpers. XmlUtils flattens XML into dotted keys, turns list errors into
 * exceptions and leaves XInclude directives unresolved. FileUtils writes a report to a temp file,
 * and StringUtils converts case and parses list and map strings. JsonUtils and UrlUtils round-trip
 * values, and UrlUtils classifies status codes.
 */
package com.zalvavel.httpclient.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.MediaType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void xmlParsingSkipsLevelsAndTurnsAListErrorIntoAnException() throws Exception {
		String xml = "<r><a><b>1</b></a></r>";
		// The last argument is how many leading levels are dropped from the dotted key: 0 keeps
		// "r.a.b", 1 gives "a.b", 2 gives "b".
		assertEquals(Map.of("r.a.b", "1"), XmlUtils.parseResponse(xml, null, null, 0));
		assertEquals(Map.of("a.b", "1"), XmlUtils.parseResponse(xml, null, null, 1));
		assertEquals(Map.of("b", "1"), XmlUtils.parseResponse(xml, null, null, 2));

		String error = "<response><errorMessage>No such item</errorMessage></response>";
		// In a list reply, an errorMessage element becomes the exception message, and both list
		// parsers throw on it.
		HttpClientException thrown = assertThrows(HttpClientException.class, () -> XmlUtils.parseListMapResponse(error, null, null, 1));
		assertEquals("No such item", thrown.getMessage());
		assertThrows(HttpClientException.class, () -> XmlUtils.parseListResponse(error, "/response/items/item", null));
	}

	@Test
	void xmlIncludeDirectivesInAResponseAreNotFollowed() throws Exception {
		File included = File.createTempFile("included", ".txt");
		included.deleteOnExit();
		Files.writeString(included.toPath(), "local file text");
		// The XML includes a local temp file whose text is known, so if that text shows up in
		// readResponse's output, the include was followed.
		String xml = "<r xmlns:xi=\"http://www.w3.org/2001/XInclude\"><a><xi:include href=\"" + included.toURI()
				+ "\" parse=\"text\"/></a></r>";

		assertFalse(XmlUtils.readResponse(xml).asXML().contains("local file text"));
	}

	@Test
	void reportIsWrittenWholeToATempFileNamedAfterItsKey() throws Exception {
		byte[] report = new byte[300_000];
		// 300,000 bytes drawn with a fixed seed, so the data is the same on every run and a
		// partial or altered write fails the array comparison.
		new Random(7).nextBytes(report);

		File file = FileUtils.writeReportToTempFile(new ByteArrayInputStream(report), "PRIVATE:runs/run1.xml", MediaType.CSV);
		file.deleteOnExit();

		assertArrayEquals(report, Files.readAllBytes(file.toPath()));
		// The colon and slash of the key become underscores, and the name ends in the media type's
		// extension. Only the start and end are checked, since the temp-file name may hold more in
		// between.
		assertTrue(file.getName().startsWith("PRIVATE_runs_run1") && file.getName().endsWith(".csv"), file.getName());
	}

	@Test
	void stringsTurnIntoCamelCaseListsAndMaps() {
		// The double underscore yields no empty word: "OPERABILITY_RATING__SCORE" becomes
		// "operabilityRatingScore".
		assertEquals("operabilityRatingScore", StringUtils.toCamelCase("OPERABILITY_RATING__SCORE", "_"));
		// asList needs square brackets, else it returns null. Items split on ", " and are then
		// URL-decoded, so "%2C%20" turns back into a comma and space inside the second item, and
		// "[ ]" gives an empty list.
		assertEquals(List.of("a", "b, c"), StringUtils.asList("[a, b%2C%20c]"));
		assertTrue(StringUtils.asList("[ ]").isEmpty());
		assertNull(StringUtils.asList("a, b"));
		// asMap needs braces, else it returns null, and a repeated key throws
		// IllegalArgumentException.
		assertEquals(Map.of("k", "v", "k2", "v2"), StringUtils.asMap("{k=v, k2=v2}"));
		assertNull(StringUtils.asMap("k=v"));
		assertThrows(IllegalArgumentException.class, () -> StringUtils.asMap("{k=v, k=w}"));
	}

	@Test
	void jsonWritesCollectionsAndReadsThemBack() throws Exception {
		// Output is compact JSON. 7 is written as "7", null as an empty string, reading null gives
		// null, and truncated JSON throws HttpClientException.
		String json = JsonUtils.writeValueAsString(List.of("a", "b"));
		assertEquals("[\"a\",\"b\"]", json);
		assertEquals(List.of("a", "b"), JsonUtils.readValue(json, List.class));
		assertEquals("7", JsonUtils.writeValueAsString(7));
		assertEquals("", JsonUtils.writeValueAsString(null));
		assertNull(JsonUtils.readValue(null, List.class));
		assertThrows(HttpClientException.class, () -> JsonUtils.readValue("[\"a\"", List.class));
	}

	@Test
	void urlValuesAreEncodedInTheDefaultOrGivenCharset() {
		// With null charset the accented character becomes one escaped byte, with UTF-8 two, and
		// decode must use the same charset to get the text back.
		assertEquals("a+b%26%FC", UrlUtils.encode("a b&\u00fc", null));
		assertEquals("a+b%26%C3%BC", UrlUtils.encode("a b&\u00fc", "UTF-8"));
		assertEquals("a b&\u00fc", UrlUtils.decode("a+b%26%FC", null));
		assertEquals("a b&\u00fc", UrlUtils.decode("a+b%26%C3%BC", "UTF-8"));
		// An unknown charset name returns the value unencoded, with the space kept rather than
		// turned into a plus.
		assertEquals("a b", UrlUtils.encode("a b", "no-such-charset"));
	}

	@Test
	void onlyCodesFrom300OnAreErrors() {
		// The 2xx codes tried are not errors, while 404 is.
		assertFalse(UrlUtils.isErrorCode(200));
		assertFalse(UrlUtils.isErrorCode(201));
		assertFalse(UrlUtils.isErrorCode(204));
		assertTrue(UrlUtils.isErrorCode(404));
	}
}

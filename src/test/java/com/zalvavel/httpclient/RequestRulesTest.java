/*
 * Tests the request rules without a server. RequestUrlBuilder turns a Request plus Credentials
 * into a URL, Request validates its item id, getURLForPrinting strips the password, and
 * HttpClient.parseResponse maps a reply according to its content type.
 */
package com.zalvavel.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules every request and reply goes through: URL building, credentials, reply parsing.
 */
class RequestRulesTest {

	/**
	 * Fixes the request to device info on item D1 with a single responseFormat value, so the
	 * credential suffix is the only part of the URL that changes between calls.
	 */
	private static String urlWith(Credentials credentials) throws HttpClientException {
		RequestUrlBuilder builder = new RequestUrlBuilder("http://host/");
		builder.addRequest(new Request(RequestType.DEVICE_INFO, "D1", List.of(new ParameterValue("responseFormat", "xml"))));
		builder.addCredentials(credentials, null);
		return builder.getUrl();
	}

	@Test
	void offlineTokenWinsOverAccessTokenWhichWinsOverUserAndPassword() throws Exception {
		// Precedence as traced here: with an offline token only securityToken is appended and
		// user, password and access token are dropped; without it the access token goes alone;
		// with neither token, user then password are appended.
		String base = "http://host/services/handsets/D1?operation=info&responseFormat=xml";
		assertEquals(base + "&securityToken=off", urlWith(new Credentials("u", "p", "off", "acc")));
		assertEquals(base + "&accessToken=acc", urlWith(new Credentials("u", "p", null, "acc")));
		assertEquals(base + "&user=u&password=p", urlWith(new Credentials("u", "p")));
	}

	@Test
	void itemIdIsRequiredWhereTheTypeNeedsOneAndKeptWhereGiven() {
		// A blank id of one space is refused for schedule info, which needs an id, while a list
		// type keeps the id it is given unchanged.
		assertThrows(IllegalArgumentException.class, () -> new Request(RequestType.SCHEDULE_INFO, " ", List.of()));
		assertEquals("PUBLIC", new Request(RequestType.LIST_SCHEDULES, "PUBLIC", List.of()).getItemId());
	}

	@Test
	void urlForPrintingDropsThePassword() {
		// The password pair is removed together with its leading ampersand, whether it sits
		// between other parameters or ends the query.
		assertEquals("http://host/x?operation=list&user=u&format=json",
				RequestUrlBuilder.getURLForPrinting("http://host/x?operation=list&user=u&password=s3&format=json"));
		assertEquals("http://host/x?operation=list&user=u", RequestUrlBuilder.getURLForPrinting("http://host/x?operation=list&user=u&password=s3"));
	}

	@Test
	void replyThatIsNotXmlGivesAnEmptyMap() throws Exception {
		HttpClient client = new HttpClient("http://host", new Credentials("u", "p"));

		// Only the content type decides: well-formed XML sent as text/plain gives an empty map,
		// while text/xml with a charset is parsed, and the value nested under r and v comes back
		// keyed just "a".
		assertTrue(client.parseResponse(null, new StringResponse("<a>1</a>", 200, "text/plain")).isEmpty());
		assertEquals("1", client.parseResponse(null, new StringResponse("<r><v><a>1</a></v></r>", 200, "text/xml; charset=UTF-8")).get("a"));
	}
}

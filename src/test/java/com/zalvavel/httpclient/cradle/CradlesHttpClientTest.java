/*
 * Lists cradles with and without a dock-location filter and reads one cradle by id, checking that
 * values such as status mode and board serial number are read from the reply.
 */
package com.zalvavel.httpclient.cradle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.StandInTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class CradlesHttpClientTest extends StandInTestBase {

	@Test
	void listCradlesAndCradleInfoAnswerNestedValues() throws Exception {
		CradlesHttpClient client = new CradlesHttpClient(_address, ADMIN);

		assertEquals(3, client.listCradles(null).size());
		// The location filter narrows three cradles to two and keeps the server's order, so index
		// 1 is the cradle whose handset id is checked next.
		List<CradleResult> london = client.listCradles(List.of(new ParameterValue(CradleParameter.DOCK_LOCATION, "London/Lab 1")));
		assertEquals(2, london.size());
		assertEquals("E5F6A7B8", london.get(1).getResponseValue(CradleParameter.HANDSET_DEVICE_ID));

		CradleResult cradle = client.cradleInfo("CR-03");
		assertEquals("DISCONNECTED", cradle.getResponseValue(CradleParameter.STATUS_MODE));
		assertEquals("BRD-2001", cradle.getResponseValue(CradleParameter.BOARD_SERIAL_NUMBER));
	}
}

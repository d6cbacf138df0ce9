/*
 * Tests reservation create, read, list, update and delete on fixed times. An overlapping request
 * fails as a whole. Deleting with both flags set also ends the device's other reservation. Times
 * are milliseconds counted from the fixed T0, not from the clock.
 */
package com.zalvavel.httpclient.reservation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.StandInTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReservationsHttpClientTest extends StandInTestBase {

	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long HOUR = 3_600_000L;
	private static final long T0 = 1_800_000_000_000L;

	private final ReservationsHttpClient _client = new ReservationsHttpClient(_address, ADMIN);

	@Test
	void reservationsAreCreatedReadAndListedWithoutOverlaps() throws Exception {
		// One id is returned per device, in the same order, so ids.get(0) belongs to the first
		// device.
		List<String> ids = _client.createReservations(List.of("A1B2C3D4", "E5F6A7B8"), T0 + HOUR, T0 + 2 * HOUR, "sprint demo");
		assertEquals(2, ids.size());

		HttpClientException overlap = assertThrows(HttpClientException.class,
				() -> _client.createReservations(List.of("C9D0E1F2", "E5F6A7B8"), T0 + 90 * 60_000L, T0 + 3 * HOUR, "late"));
		assertTrue(overlap.getMessage().contains("already reserved"), overlap.getMessage());

		ReservationResult info = _client.reservationInfo(ids.get(0));
		assertEquals("A1B2C3D4", info.getResponseValue(ReservationParameter.RESOURCE_ID));
		assertEquals("admin", info.getResponseValue(ReservationParameter.RESERVED_TO));
		assertEquals("sprint demo", info.getResponseValue(ReservationParameter.DESCRIPTION));

		// In the window T0 to T0 plus 3 hours only the earlier reservation's second id turns up,
		// so the refused request reserved nothing for its free device either.
		List<ReservationResult> listed = _client.listReservations(List.of("E5F6A7B8", "C9D0E1F2"), T0, T0 + 3 * HOUR);
		assertEquals(1, listed.size());
		assertEquals(ids.get(1), listed.get(0).getResponseValue(ReservationParameter.ID));
		// From T0 plus 2 hours on nothing is found, because both reservations end exactly then.
		// The other test in this class deletes its own reservations, so that test leaves nothing
		// here whichever test runs first.
		assertEquals(0, _client.listReservations(null, T0 + 2 * HOUR, null).size());
		assertEquals(2, _client.getReservationsDetails("admin").size());
		assertEquals(0, _client.getReservationsDetails("tester").size());
	}

	@Test
	void reservationIsMovedAndAllOfItsDevicesReservationsEnded() throws Exception {
		long start = T0 + 10 * HOUR;
		// The same device gets a first reservation from start to start plus 1 hour and a second
		// from plus 3 to plus 4 hours.
		String id = _client.createReservations(List.of("C9D0E1F2"), start, start + HOUR, null).get(0);
		_client.createReservations(List.of("C9D0E1F2"), start + 3 * HOUR, start + 4 * HOUR, null);

		// The end moves from plus 1 to plus 2 hours, still before the second reservation at plus 3
		// hours, and the null start leaves the start time as it was.
		_client.updateReservation(id, null, start + 2 * HOUR, "longer");
		// The end time is read back as a decimal string of milliseconds.
		assertEquals(Long.toString(start + 2 * HOUR), _client.reservationInfo(id).getResponseValue(ReservationParameter.END_TIME));

		// After this delete, listing the device with no time bounds is empty, so the later
		// reservation is gone too.
		assertEquals("Success", _client.deleteReservation(id, true, true));
		assertEquals(0, _client.listReservations(List.of("C9D0E1F2"), null, null).size());
	}
}

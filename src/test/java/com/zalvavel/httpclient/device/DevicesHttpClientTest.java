/*
 * Tests the device client: lists filtered by a DeviceParameter or by a raw query string with the
 * admin flag, and single-device info for a known and an unknown id.
 */
package com.zalvavel.httpclient.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.StandInTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DevicesHttpClientTest extends StandInTestBase {

	/**
	 * Maps each result to its device id in list order, so assertions compare whole ordered lists
	 * and catch both extra devices and reordering.
	 */
	private static List<String> ids(List<DeviceResult> devices) {
		return devices.stream().map(device -> device.getResponseValue(DeviceParameter.DEVICE_ID)).collect(Collectors.toList());
	}

	@Test
	void listDevicesReturnsJustTheMatchingHandsetsWithTheirValues() throws Exception {
		DevicesHttpClient client = new DevicesHttpClient(_address, ADMIN);

		// An OS filter keeps two devices. The first result's operator and model are then read from
		// the same DeviceResult.
		List<DeviceResult> devices = client.listDevices(List.of(new ParameterValue(DeviceParameter.OS, "Android")), false);

		assertEquals(List.of("A1B2C3D4", "C9D0E1F2"), ids(devices));
		assertEquals("Vodafone UK", devices.get(0).getResponseValue(DeviceParameter.OPERATOR_NAME));
		assertEquals("Galaxy S21", devices.get(0).getResponseValue(DeviceParameter.MODEL));
		// Raw string parameters and the admin flag go on the same URL.
		assertEquals(List.of("C9D0E1F2"), ids(client.listDevices(null, true, "&manufacturer=Google")));
	}

	@Test
	void deviceInfoAnswersAKnownDeviceAndTheServersErrorForAnUnknownOne() throws Exception {
		DevicesHttpClient client = new DevicesHttpClient(_address, ADMIN);

		DeviceResult device = client.deviceInfo("E5F6A7B8", false);
		assertEquals("Apple", device.getResponseValue(DeviceParameter.MANUFACTURER));
		assertEquals("EE", device.getResponseValue(DeviceParameter.OPERATOR_NAME));

		// An unknown id does not throw: the result has no device id and carries an errorMessage
		// value, so callers have to check that value themselves.
		DeviceResult unknown = client.deviceInfo("NO-SUCH-DEVICE", true);
		assertNull(unknown.getResponseValue(DeviceParameter.DEVICE_ID));
		assertNotNull(unknown.getResponseValue("errorMessage"));
	}
}

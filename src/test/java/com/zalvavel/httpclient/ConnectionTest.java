/*
 * Checks how a client reaches the server. An address with no scheme works once the local protocol
 * prefix is set. Offline and access tokens each get a device list. A wrong password is refused
 * with an authentication message. A proxy set through the static HttpClient.setProxy makes calls
 * fail until it is set back to null. Every test runs against the server the base class starts, at
 * _address.
 */
package com.zalvavel.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavel.httpclient.device.DeviceParameter;
import com.zalvavel.httpclient.device.DevicesHttpClient;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * How a client reaches the server: address and protocol, credentials, proxy.
 */
class ConnectionTest extends StandInTestBase {

	@Test
	void addressWithoutSchemeReachesTheServerOverHttp() throws Exception {
		DevicesHttpClient client = new DevicesHttpClient("localhost:" + _standIn.getPort(), ADMIN);
		// The address "localhost:port" has no scheme, so the protocol is set on the client before
		// its first call.
		client.setProtocol(HttpClient.LOCAL_PROTOCOL_PREFIX);

		assertEquals("Samsung", client.deviceInfo("A1B2C3D4", false).getResponseValue(DeviceParameter.MANUFACTURER));
	}

	@Test
	void offlineAndAccessTokensAreAccepted() throws Exception {
		Credentials offline = new Credentials("tester", null, "offline-token-of-tester", null);
		Credentials access = new Credentials("admin", null, null, "access-token-of-admin");

		// Each credential carries just one token and no password, so the token alone must be
		// enough for the server to answer the full list of three devices.
		assertEquals(3, new DevicesHttpClient(_address, offline).listDevices(null, false).size());
		assertEquals(3, new DevicesHttpClient(_address, access).listDevices(null, false).size());
	}

	@Test
	void wrongPasswordIsRefusedByTheServer() {
		DevicesHttpClient client = new DevicesHttpClient(_address, new Credentials("admin", "wrong"));

		HttpClientException refusal = assertThrows(HttpClientException.class, () -> client.listDevices(null, false));
		assertTrue(refusal.getMessage().startsWith("Authentication failed"), refusal.getMessage());
	}

	@Test
	void proxyAtAClosedPortFailsCallsUntilItIsCleared() throws Exception {
		// Binding to port 0 lets the system pick a free port, and closing the socket at once
		// leaves a port nothing listens on, so a proxy there cannot accept connections.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		DevicesHttpClient client = new DevicesHttpClient(_address, ADMIN);
		try {
			// The proxy is set through a static method after the client was built, and the failing
			// call shows it still reaches that client. The finally block clears it so no later
			// call in this class goes through the closed port.
			HttpClient.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closedPort)));
			assertThrows(HttpClientException.class, () -> client.deviceInfo("A1B2C3D4", false));
		} finally {
			HttpClient.setProxy(null);
		}
		// The same client succeeds again once the proxy is cleared, so no new client is needed
		// after the reset.
		assertEquals("Samsung", client.deviceInfo("A1B2C3D4", false).getResponseValue(DeviceParameter.MANUFACTURER));
	}
}

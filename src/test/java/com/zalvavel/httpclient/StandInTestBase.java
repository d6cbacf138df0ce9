package com.zalvavel.httpclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.CloudServerStandIn;

/**
 * Starts a fresh server stand-in, with the lab of stubs/lab.xml, for each test class.
 */
public abstract class StandInTestBase {

	protected static final Credentials ADMIN = new Credentials("admin", "admin-secret");

	protected static CloudServerStandIn _standIn;
	protected static String _address;

	@BeforeAll
	static void startStandIn() throws Exception {
		_standIn = CloudServerStandIn.start(0);
		_address = "http://localhost:" + _standIn.getPort();
	}

	@AfterAll
	static void stopStandIn() {
		_standIn.stop();
	}
}

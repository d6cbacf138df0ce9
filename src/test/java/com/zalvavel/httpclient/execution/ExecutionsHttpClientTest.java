/*
 * Drives the execution client end to end. One script is uploaded for the whole class. Runs are
 * then started, waited on and aborted, devices are listed, and reports are fetched as a document,
 * a CSV file, attachments and a PDF link. The last test drives an interactive execution command by
 * command. The static client and script are shared, and each test starts its own runs, so no test
 * needs another's results.
 */
package com.zalvavel.httpclient.execution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.InputStreamResponse;
import com.zalvavel.httpclient.MediaType;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.RequestType;
import com.zalvavel.httpclient.StandInTestBase;
import com.zalvavel.httpclient.repository.RepositoriesHttpClient;
import com.zalvavel.httpclient.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExecutionsHttpClientTest extends StandInTestBase {

	/**
	 * The key holds a repository prefix, a folder and a space. Upload takes it behind scripts/,
	 * while listing and execution take it as is.
	 */
	private static final String SCRIPT = "PRIVATE:checks/smoke test.xml";

	private static ExecutionsHttpClient _client;

	@BeforeAll
	static void storeScript() throws Exception {
		_client = new ExecutionsHttpClient(_address, ADMIN);
		new RepositoriesHttpClient(_address, ADMIN).upload("scripts/" + SCRIPT, "<script/>".getBytes());
	}

	private static ScriptExecutionResult run() throws HttpClientException {
		// Every run passes param.user, and this value later shows up in the CSV report as "user="
		// followed by the value.
		return _client.executeScript("A1B2C3D4", SCRIPT, List.of(new ParameterValue("param.user", "alice")));
	}

	@Test
	void storedScriptRunsOnADeviceUntilItCompletes() throws Exception {
		// Listing the folder returns full script keys with their prefix, not bare file names.
		assertEquals(List.of(SCRIPT), _client.listScripts("PRIVATE:checks"));

		ScriptExecutionResult result = run();
		assertNotNull(result.getReportKey());

		// waitForExecution returns the final status map, so completed, status and the run's own
		// execution id can all be checked on one result.
		Map<String, String> status = _client.waitForExecution(result.getExecutionId(), 10);
		assertEquals("true", status.get("completed"));
		assertEquals("Completed", status.get("status"));
		assertEquals(result.getExecutionId(), status.get("executionId"));
	}

	@Test
	void missingScriptIsRefusedAndARunningOneCanBeAborted() throws Exception {
		// A missing script throws, with the server's text as the exception message, unlike device
		// info, which reports its errors inside the result.
		HttpClientException missing = assertThrows(HttpClientException.class, () -> _client.executeScript("A1B2C3D4", "PRIVATE:none.xml"));
		assertEquals("No script 'PRIVATE:none.xml' in the repository", missing.getMessage());

		// A fresh run is aborted right away, and abortScript answers the resulting status as a
		// plain string.
		assertEquals("Aborted", _client.abortScript(run().getExecutionId()));
	}

	@Test
	void devicesForExecutionsHoldOnlyDevicePropertyNames() throws Exception {
		// Listing for the user "tester" gives two device maps, and every key in each map must be
		// one of getDevicePropertyNames.
		List<Map<String, String>> devices = _client.listDevices("tester");

		assertEquals(2, devices.size());
		assertEquals("A1B2C3D4", devices.get(0).get("deviceId"));
		for (Map<String, String> device : devices) {
			assertTrue(_client.getDevicePropertyNames().containsAll(device.keySet()), device.toString());
		}
	}

	@Test
	void reportsAreBuiltFromTheRunWithTheirAttachments() throws Exception {
		ScriptExecutionResult result = run();
		String key = result.getReportKey();

		// The report document's root holds the run's script key and device id as child elements.
		Document report = _client.downloadReportDocument(key);
		assertEquals(SCRIPT, report.getRootElement().elementText("script"));
		assertEquals("A1B2C3D4", report.getRootElement().elementText("device"));

		// The CSV download is written to a temp file named after the key. deleteOnExit removes the
		// file only when the JVM ends.
		File csv = FileUtils.writeReportToTempFile(_client.downloadReport(key, MediaType.CSV), key, MediaType.CSV);
		csv.deleteOnExit();
		assertTrue(Files.readString(csv.toPath()).contains("parameter,\"user=alice\""));

		// Arguments are report key, device, attachment type and folder. The image path includes
		// the device id, while the log path does not.
		List<String> images = _client.getReportAttachmentPaths(key, "A1B2C3D4", "image", "images");
		assertEquals(List.of("images/A1B2C3D4/screen.png"), images);
		assertEquals(List.of("logs/execution.log"), _client.getReportAttachmentPaths(key, "A1B2C3D4", "log", "logs"));
		// The stream is closed by try-with-resources, and only its first four bytes are compared
		// with the expected ones.
		try (InputStream image = _client.downloadReportAttachment(key, images.get(0), RequestType.REPORT_IMAGE)) {
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(image.readAllBytes(), 4));
		}

		// The report link opens without the client's credentials.
		InputStreamResponse pdf = HttpClient.sendRequest(new URL(result.getReportPdfUrl()));
		// The link is fetched with the static sendRequest, which takes only a URL, and the reply's
		// content type and leading bytes identify a PDF.
		assertEquals("application/pdf", pdf.getContentType());
		try (InputStream stream = pdf.getResponseStream()) {
			assertTrue(new String(stream.readAllBytes()).startsWith("%PDF-"));
		}
	}

	@Test
	void interactiveExecutionRunsDeviceCommands() throws Exception {
		// An interactive execution is started with a script name and reporting on, and its id
		// addresses every command that follows.
		StartExecutionParameters start = new StartExecutionParameters();
		start.setScriptName("manual check");
		start.setReport(true);
		String id = _client.startExecution(start).getExecutionId();
		Map<String, String> device = Map.of("deviceId", "E5F6A7B8");

		// The order here is open, query, play, stop, close, then end. The execution stays open
		// until endExecution answers Completed.
		_client.executeCommand(id, "device", "open", device, null);
		Map<String, String> info = _client.executeCommand(id, "device", "info", Map.of("deviceId", "E5F6A7B8", "property", "operator.name"), null);
		assertEquals("EE", info.get("returnValue"));
		// executeDataCommand answers the same map shape as executeCommand, with the result under
		// returnValue.
		Map<String, String> data = _client.executeDataCommand(id, "device", "info", Map.of("deviceId", "E5F6A7B8", "property", "location"), null);
		assertEquals("London/Lab 1", data.get("returnValue"));
		// A reboot command is answered with an errorMessage in the map rather than an exception.
		assertNotNull(_client.executeCommand(id, "device", "reboot", device, null).get("errorMessage"));

		// startPlay answers the same execution id. stopPlay answers Running, showing the execution
		// is still active afterwards.
		assertEquals(id, _client.startPlay(id, null).getExecutionId());
		assertEquals("Running", _client.stopPlay(id));
		_client.executeCommand(id, "device", "close", device, null);
		assertEquals("Completed", _client.endExecution(id));
	}
}

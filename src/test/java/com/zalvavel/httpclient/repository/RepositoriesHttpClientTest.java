/*
 * Tests the repository client: items are uploaded, listed, downloaded and deleted, and refusals
 * raise an HttpClientException that carries the server's message. A reply that is not XML still
 * gives a message with the status code and without the password.
 */
package com.zalvavel.httpclient.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.StandInTestBase;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class RepositoriesHttpClientTest extends StandInTestBase {

	@Test
	void uploadedItemsAreListedDownloadedAndDeleted() throws Exception {
		RepositoriesHttpClient client = new RepositoriesHttpClient(_address, ADMIN);
		byte[] notes = "first line\nsecond line".getBytes(StandardCharsets.UTF_8);

		// Each item path joins a type folder, a repository prefix and a path, and a space in the
		// file name is accepted.
		client.upload("media/PRIVATE:docs/meeting notes.txt", notes);
		client.upload("media/PRIVATE:docs/logo.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });

		// Listing "media/PRIVATE:docs" returns keys without the media/ folder, in upload order.
		assertEquals(List.of("PRIVATE:docs/meeting notes.txt", "PRIVATE:docs/logo.png"), client.list("media/PRIVATE:docs"));
		// download returns a stream the caller must close, and its bytes match the upload exactly.
		try (InputStream download = client.download("media/PRIVATE:docs/meeting notes.txt")) {
			assertArrayEquals(notes, download.readAllBytes());
		}
		// Deleting one item leaves the other listed, so delete affects only the given key.
		client.delete("media/PRIVATE:docs/logo.png");
		assertEquals(List.of("PRIVATE:docs/meeting notes.txt"), client.list("media/PRIVATE:docs"));
	}

	@Test
	void refusalsCarryTheServersMessage() throws Exception {
		RepositoriesHttpClient client = new RepositoriesHttpClient(_address, ADMIN);
		// The item is stored first, so the next upload targets a key that already exists.
		client.upload("media/PRIVATE:kept.txt", new byte[] { 1 });

		List<ParameterValue> noOverwrite = List.of(new ParameterValue("overwrite", "false"));
		// The overwrite value is passed as an extra parameter, and with it set to false the server
		// refuses and its "already exists" text ends up in the exception.
		HttpClientException exists = assertThrows(HttpClientException.class, () -> client.upload("media/PRIVATE:kept.txt", new byte[] { 2 }, noOverwrite));
		assertTrue(exists.getMessage().contains("already exists"), exists.getMessage());

		HttpClientException missing = assertThrows(HttpClientException.class, () -> client.download("media/PRIVATE:missing.txt"));
		// A missing item throws, and the exception message is the server's text, naming the full
		// path that was asked for.
		assertEquals("No repository item 'media/PRIVATE:missing.txt'", missing.getMessage());

		// An error reply that is not XML: the message names the code and leaves out the password.
		RepositoriesHttpClient misplaced = new RepositoriesHttpClient(_address + "/elsewhere", ADMIN);
		HttpClientException notFound = assertThrows(HttpClientException.class, () -> misplaced.download("media/PRIVATE:kept.txt"));
		// The address with an extra path makes the server answer 404 with a body that is not XML,
		// so the message is built from the status code and must leave out ADMIN's password.
		assertTrue(notFound.getMessage().endsWith("failed with code 404"), notFound.getMessage());
		assertFalse(notFound.getMessage().contains("admin-secret"), notFound.getMessage());
	}
}

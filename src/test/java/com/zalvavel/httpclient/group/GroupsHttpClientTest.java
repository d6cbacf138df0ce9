/*
 * Takes one group through create, read, list, update and delete against the server. Then it shows
 * that a null label fails inside the client before anything is sent.
 */
package com.zalvavel.httpclient.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.StandInTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GroupsHttpClientTest extends StandInTestBase {

	@Test
	void groupIsCreatedReadListedUpdatedAndDeleted() throws Exception {
		GroupsHttpClient client = new GroupsHttpClient(_address, ADMIN);

		// The id is assigned by the server and read from the creation result, and every later call
		// in the test uses it.
		String id = client.createGroup("Mobile", "Mobile team").getResponseValue(GroupParameter.ID);
		assertEquals("Mobile", client.groupInfo(id).getResponseValue(GroupParameter.LABEL));
		List<String> labels = client.listGroups(null).stream().map(group -> group.getResponseValue(GroupParameter.LABEL)).collect(Collectors.toList());
		// The list holds the existing group and then the new one, in creation order.
		assertEquals(List.of("QA", "Mobile"), labels);

		// Only the description is sent, and reading it back shows the update took effect.
		client.updateGroup(id, List.of(new ParameterValue(GroupParameter.DESCRIPTION, "Mobile and tablets")));
		assertEquals("Mobile and tablets", client.groupInfo(id).getResponseValue(GroupParameter.DESCRIPTION));

		assertEquals(id, client.deleteGroup(id).getResponseValue(GroupParameter.ID));
		// After deletion, groupInfo does not throw: the result carries an errorMessage value
		// instead.
		assertNotNull(client.groupInfo(id).getResponseValue("errorMessage"));
	}

	@Test
	void groupWithoutLabelFailsBeforeAnyRequestIsSent() {
		// The address has no server: the builder's null check is what fails.
		GroupsHttpClient client = new GroupsHttpClient("http://localhost:1", ADMIN);

		HttpClientException thrown = assertThrows(HttpClientException.class, () -> client.createGroup(null, "none"));
		// The message is the builder's own text rather than a connection error, so the null label
		// is caught while the URL is built.
		assertEquals("Request parameter is null", thrown.getMessage());
	}
}

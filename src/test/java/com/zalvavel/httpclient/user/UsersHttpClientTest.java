/*
 * Tests the user client on the shared server: create, read, list, update, roles, activation,
 * password change and deletion. Sign-in is checked by listing devices as the user. Each test
 * creates its own user name, so no two tests touch the same account.
 */
package com.zalvavel.httpclient.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.StandInTestBase;
import com.zalvavel.httpclient.device.DevicesHttpClient;

import java.util.List;

import org.junit.jupiter.api.Test;

class UsersHttpClientTest extends StandInTestBase {

	private final UsersHttpClient _client = new UsersHttpClient(_address, ADMIN);

	/**
	 * A refused sign-in surfaces as HttpClientException, while a successful one returns the number
	 * of visible devices, three on this server.
	 */
	private static int signIn(String user, String password) throws HttpClientException {
		return new DevicesHttpClient(_address, new Credentials(user, password)).listDevices(null, false).size();
	}

	private void create(String name, String firstName) throws HttpClientException {
		// Every user made here gets a first name and the same group, and a password of the user
		// name followed by "-secret".
		List<ParameterValue> values = List.of(new ParameterValue(UserParameter.FIRST_NAME, firstName), new ParameterValue(UserParameter.GROUP_ID, "group-qa"));
		_client.createUser(name, name + "-secret", true, values);
	}

	@Test
	void createdUserIsReadListedAndUpdated() throws Exception {
		create("carol", "Carol");

		UserResult carol = _client.userInfo("carol");
		assertEquals("Carol", carol.getResponseValue(UserParameter.FIRST_NAME));
		assertEquals("group-qa", carol.getResponseValue(UserParameter.GROUP_ID));

		// Filtering on first name finds exactly one user, whose id is the name it was created
		// under.
		List<UserResult> found = _client.listUsers(List.of(new ParameterValue(UserParameter.FIRST_NAME, "Carol")));
		assertEquals(1, found.size());
		assertEquals("carol", found.get(0).getResponseValue(UserParameter.USER_ID));

		_client.updateUser("carol", List.of(new ParameterValue(UserParameter.LAST_NAME, "King")));
		assertEquals("King", _client.userInfo("carol").getResponseValue(UserParameter.LAST_NAME));
	}

	@Test
	void rolesActivationAndPasswordTakeEffect() throws Exception {
		create("dave", "Dave");

		// Roles go as one comma-separated string, and each call answers the resulting roles:
		// adding two and removing one leaves only the other.
		assertEquals("REPORTER,AUDITOR", _client.addRoles("dave", "REPORTER,AUDITOR").getResponseValue(UserParameter.ROLES));
		assertEquals("AUDITOR", _client.removeRoles("dave", "REPORTER").getResponseValue(UserParameter.ROLES));

		// Deactivation makes sign-in fail, and activation restores sign-in with the same password.
		_client.deactivate("dave");
		assertThrows(HttpClientException.class, () -> signIn("dave", "dave-secret"));
		_client.activate("dave");
		assertEquals(3, signIn("dave", "dave-secret"));

		// After the change the new password signs in and the old one is refused.
		_client.changePassword("dave", "new-secret", true);
		assertEquals(3, signIn("dave", "new-secret"));
		assertThrows(HttpClientException.class, () -> signIn("dave", "dave-secret"));
	}

	@Test
	void deletedUserIsGoneAndAnExistingNameIsRefused() throws Exception {
		create("erin", "Erin");

		// Creating a name that already exists answers errorMessage in the result instead of
		// throwing.
		assertNotNull(_client.createUser("erin", "other", false, null).getResponseValue("errorMessage"));

		_client.deleteUser("erin");
		// Info on the deleted user has no user id and an errorMessage value.
		UserResult deleted = _client.userInfo("erin");
		assertNull(deleted.getResponseValue(UserParameter.USER_ID));
		assertNotNull(deleted.getResponseValue("errorMessage"));
	}
}

/*
 * Takes schedules of a stored script through create, read, list, update and delete. Then it shows
 * that a schedule naming a missing script is answered with an error value, not an exception.
 */
package com.zalvavel.httpclient.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.StandInTestBase;
import com.zalvavel.httpclient.repository.RepositoriesHttpClient;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchedulerHttpClientTest extends StandInTestBase {

	@Test
	void scheduleOfAStoredScriptIsReadListedUpdatedAndDeleted() throws Exception {
		// A schedule needs its script in the repository. The script is stored under scripts/ and
		// named without that folder from then on.
		new RepositoriesHttpClient(_address, ADMIN).upload("scripts/PRIVATE:nightly.xml", "<script/>".getBytes());
		SchedulerHttpClient client = new SchedulerHttpClient(_address, ADMIN);

		// Extra values go as ParameterValue lists: the first schedule gets a description, and the
		// second is made PUBLIC.
		client.createSchedule("nightly", "0 0 2 * * ?", "PRIVATE:nightly.xml", List.of(new ParameterValue("description", "every night")));
		client.createSchedule("weekly", "0 0 3 ? * MON", "PRIVATE:nightly.xml", List.of(new ParameterValue("visibility", "PUBLIC")));

		SchedulerResult nightly = client.scheduleInfo("nightly", false);
		// The recurrence string and script key come back exactly as they were given at creation.
		assertEquals("0 0 2 * * ?", nightly.getResponseValue(SchedulerParameter.RECURRENCE_KEY));
		assertEquals("PRIVATE:nightly.xml", nightly.getResponseValue(SchedulerParameter.SCRIPT_KEY));

		// The PUBLIC filter returns only the second schedule, while null filters return both.
		List<SchedulerResult> publicOnes = client.listSchedules("PUBLIC", null, true);
		assertEquals(1, publicOnes.size());
		assertEquals("0 0 3 ? * MON", publicOnes.get(0).getResponseValue(SchedulerParameter.RECURRENCE_KEY));
		assertEquals(2, client.listSchedules(null, null, false).size());

		client.updateSchedule("nightly", List.of(new ParameterValue("description", "every night at two")));
		assertEquals("every night at two", client.scheduleInfo("nightly", false).getResponseValue(SchedulerParameter.DESCRIPTION));

		// deleteSchedule has a one-argument and a two-argument form, both answer Success, and
		// afterwards no schedule is left.
		assertEquals("Success", client.deleteSchedule("nightly").getResponseValue(SchedulerParameter.STATUS));
		assertEquals("Success", client.deleteSchedule("weekly", null).getResponseValue(SchedulerParameter.STATUS));
		assertTrue(client.listSchedules(null, null, false).isEmpty());
	}

	@Test
	void scheduleOfAMissingScriptAnswersTheServersError() throws Exception {
		// createSchedule does not throw here, and null is accepted for the extra parameters.
		SchedulerResult result = new SchedulerHttpClient(_address, ADMIN).createSchedule("never", "0 0 1 * * ?", "PRIVATE:none.xml", null);

		assertEquals("No script 'PRIVATE:none.xml' in the repository", result.getResponseValue(SchedulerParameter.ERROR_MESSAGE));
	}
}

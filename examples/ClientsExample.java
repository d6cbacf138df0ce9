/*
 * The library's main flow, once, against a running server (the stand-in in stubs/ will do): list
 * devices, upload a script, run it on the first device and wait for it, save its report to a temp
 * file, reserve the device, list users and groups. Each call's answer is printed.
 *
 * Arguments: the server address, a user and its password. README gives the command that runs it.
 */
package examples;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.MediaType;
import com.zalvavel.httpclient.device.DeviceParameter;
import com.zalvavel.httpclient.device.DeviceResult;
import com.zalvavel.httpclient.device.DevicesHttpClient;
import com.zalvavel.httpclient.execution.ExecutionsHttpClient;
import com.zalvavel.httpclient.execution.ScriptExecutionResult;
import com.zalvavel.httpclient.group.GroupsHttpClient;
import com.zalvavel.httpclient.repository.RepositoriesHttpClient;
import com.zalvavel.httpclient.reservation.ReservationsHttpClient;
import com.zalvavel.httpclient.user.UsersHttpClient;
import com.zalvavel.httpclient.utils.FileUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ClientsExample {

	private static final String SCRIPT = "PRIVATE:examples/open-device.xml";

	public static void main(String[] args) throws Exception {
		String address = args[0];
		Credentials credentials = new Credentials(args[1], args[2]);

		List<DeviceResult> devices = new DevicesHttpClient(address, credentials).listDevices(null, false);
		System.out.println("Devices: " + devices);
		String deviceId = devices.get(0).getResponseValue(DeviceParameter.DEVICE_ID);

		byte[] script = "<script><step>open device</step></script>".getBytes(StandardCharsets.UTF_8);
		System.out.println("Upload of " + SCRIPT + ": " + new RepositoriesHttpClient(address, credentials).upload("scripts/" + SCRIPT, script));

		ExecutionsHttpClient executions = new ExecutionsHttpClient(address, credentials);
		ScriptExecutionResult execution = executions.executeScript(deviceId, SCRIPT);
		System.out.println("Execution on " + deviceId + ": " + execution);
		System.out.println("Completed: " + executions.waitForExecution(execution.getExecutionId(), 1000));
		String reportKey = execution.getReportKey();
		System.out.println("Report saved to " + FileUtils.writeReportToTempFile(executions.downloadReport(reportKey, MediaType.PDF), reportKey, MediaType.PDF));

		long start = System.currentTimeMillis();
		ReservationsHttpClient reservations = new ReservationsHttpClient(address, credentials);
		System.out.println("Reservation of " + deviceId + ": " + reservations.createReservations(List.of(deviceId), start, start + 60_000, "example run"));

		System.out.println("Users: " + new UsersHttpClient(address, credentials).listUsers(null));
		System.out.println("Groups: " + new GroupsHttpClient(address, credentials).listGroups(null));
	}
}

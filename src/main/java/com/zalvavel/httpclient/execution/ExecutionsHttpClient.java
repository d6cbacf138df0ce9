/*
 * Starts scripts on devices, polls an execution's status until a completed flag is true, sends
 * commands into it, stops, ends or aborts it, and fetches its reports and attachments. Each
 * operation builds a fresh list with initParameters, adds named values, and wraps them in a
 * Request of one RequestType, often with a resource id. It sends that through an inherited method
 * returning a value map, an XML document or a stream. Later status, command, stop and end calls
 * take the execution id returned by executeScript, startExecution or startPlay. Script listing
 * uses a RepositoriesHttpClient on the same address and credentials.
 */
package com.zalvavel.httpclient.execution;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.GenericParameter;
import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.MediaType;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.Request;
import com.zalvavel.httpclient.RequestType;
import com.zalvavel.httpclient.StringResponse;
import com.zalvavel.httpclient.device.DeviceParameter;
import com.zalvavel.httpclient.repository.RepositoriesHttpClient;

import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionsHttpClient extends HttpClient {
	private static final Logger _logger = LoggerFactory.getLogger(ExecutionsHttpClient.class);
	
	/**
	 * Default sleep between status polls in waitForExecution, in milliseconds.
	 */
	public static final long POLLING_INTERVAL = 15000; // 15 sec
	/**
	 * Total wait limit of 900000 ms. It is checked only after a poll that is not yet complete, and
	 * the same limit applies whatever polling interval is passed.
	 */
	public static final long EXECUTION_TIMEOUT = (1000 * 60 * 15); // 15 min
	
	/**
	 * Root resource for listScripts; a repository key is appended after a slash.
	 */
	private static final String SCRIPTS_REPOSITORY = "scripts";
	/**
	 * Prepended to the report, video and visibility option names in addStartParams, as in
	 * "output.video".
	 */
	private static final String OUTPUT_PREFIX = "output.";
	
	/**
	 * Rows of the device list response, taken from the document root; each handset element becomes
	 * one map in listDevices.
	 */
	private static final String DEVICES_XPATH = "/handsets/handset";
	/**
	 * Device entries in the attachment document, matched at any depth and searched only when the
	 * services section gave no result.
	 */
	private static final String DEVICE_XPATH = "//response/devices/device";
	/**
	 * Only the first element matched here is examined by getReportAttachmentPaths.
	 */
	private static final String SERVICES_XPATH = "//response/services";
	
	/**
	 * Child element whose text is compared with the requested device id.
	 */
	private static final String ID = "id";
	
	
	
	/**
	 * Created in the constructor and used only by listScripts.
	 */
	private RepositoriesHttpClient _repositoriesHttpClient;
	
	public ExecutionsHttpClient(String address, Credentials credentials) {
		super(address, credentials);
		
		_repositoriesHttpClient = new RepositoriesHttpClient(address, credentials);
	}

	@Override
	protected int getNLevelsToSkipInResult() {
		return 1;
	}

	/**
	 * Execute a script on the specified device. If the execution is successful this method returns as soon as the execution starts. Use {@link #waitForExecution(String)} or {@link #checkExecutionStatus(String)} and {@link #checkExecutionCompletion(String, Map)} to find out when the execution completes.
	 * 
	 * @param deviceId The device id of the device to execute on.
	 * @param scriptKey The key of the script to execute.
	 * @return The execution result.
	 * @throws HttpClientException
	 */
	public ScriptExecutionResult executeScript(String deviceId, String scriptKey) throws HttpClientException {
		// The device id is sent as a command parameter whose name is the PARAM URL name, a dot and
		// "DUT". "DUT" is the constant name returned by toString, not its URL name.
		List<ParameterValue> parameters = initParameters();
		
		addCommandParameter(parameters, ScriptExecutionParameter.DUT.toString(), deviceId);
		
		ScriptExecutionResult result = executeScript(scriptKey, parameters);
		return result;
	}
	/**
	 * Caller parameters go in first, then the device parameter, then the delegate adds the script
	 * key; a null list is allowed.
	 */
	public ScriptExecutionResult executeScript(String deviceId, String scriptKey, List<ParameterValue> inputParameters) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		if(inputParameters != null) {
			parameters.addAll(inputParameters);
		}
		
		addCommandParameter(parameters, ScriptExecutionParameter.DUT.toString(), deviceId);
		
		ScriptExecutionResult result = executeScript(scriptKey, parameters);
		return result;
	}
	public ScriptExecutionResult executeScript(String scriptKey) throws HttpClientException {
		// Null tells the delegate to create its own parameter list.
		List<ParameterValue> parameters = null;
		ScriptExecutionResult result = executeScript(scriptKey, parameters);
		return result;
	}
	/**
	 * 
	 * @param scriptKey
	 * @param parameters Note that may include any ScriptExecutionParameter as well as output.*. Also, parameters used for the script should be prefixed with "param.", for example, <i>param.paramName</i> where "paramName" is the name of the parameter used by the script.
	 * @return
	 * @throws HttpClientException
	 */
	public ScriptExecutionResult executeScript(String scriptKey, List<ParameterValue> parameters) throws HttpClientException {
		// A list supplied by the caller is used as is, without copying, when the script key is
		// added.
		if (parameters == null) {
			parameters = initParameters();
		}
		addParameter(parameters, ScriptExecutionParameter.SCRIPT_KEY, scriptKey);

		Request request = new Request(RequestType.EXECUTE_SCRIPT, parameters);
		
		Map<String, String> responseValues = sendValuesRequest(request, null);
		
		// Throws if the response carries no execution id.
		return createScriptExecutionResult(responseValues);
	}
	
	
	/**
	 * Shared by executeScript, startExecution and startPlay. The presence of an execution id is
	 * the only test of success; its absence raises an HttpClientException with the server's error
	 * message, which may itself be null. The report key and the three report URLs are optional and
	 * stay null when absent.
	 */
	private ScriptExecutionResult createScriptExecutionResult(Map<String, String> responseValues) throws HttpClientException {
		// check for script execution success
		String executionId = getResponseValue(ScriptExecutionParameter.EXECUTION_ID, responseValues);
		if (executionId == null) { // failed to execute
			String errorMessage = getResponseValue(GenericParameter.ERROR_MESSAGE, responseValues);
			throw new HttpClientException(errorMessage);
		}
		
		String reportKey = getResponseValue(ScriptExecutionStatusParameter.REPORT_KEY, responseValues);
		String singleTestReportUrl = getResponseValue(ScriptExecutionStatusParameter.SINGLE_TEST_REPORT_URL, responseValues);
		String testGridReportUrl = getResponseValue(ScriptExecutionStatusParameter.TEST_GRID_REPORT_URL, responseValues);
		String reportPdfUrl = getResponseValue(ScriptExecutionStatusParameter.REPORT_PDF_URL, responseValues);
		
		return new ScriptExecutionResult(executionId, reportKey, singleTestReportUrl, testGridReportUrl, reportPdfUrl);
	}
	
	
	public Map<String, String> waitForExecution(String executionId) throws HttpClientException {
		return waitForExecution(executionId, POLLING_INTERVAL);
	}
	/**
	 * Polls the status, then reads its completed flag, sleeping pollingInterval ms between polls
	 * until the flag is true. A status without the flag ends the wait with the exception from
	 * checkExecutionCompletion. With the defaults, polls run near 0, 15, ..., 900 s; at 900 s the
	 * elapsed 900000 ms is not above the limit, so one more poll follows at 915 s and then the
	 * wait fails, giving at most about 62 polls. The last status map is returned so callers can
	 * read the outcome.
	 */
	public Map<String, String> waitForExecution(String executionId, long pollingInterval) throws HttpClientException {
		boolean completed = false;
		long start = System.currentTimeMillis();
		Map<String, String> responseValues = null;
		while (!completed) {
			responseValues = checkExecutionStatus(executionId);
			completed = checkExecutionCompletion(executionId, responseValues);
			if (!completed) {
				long duration = System.currentTimeMillis() - start;
				if (duration > EXECUTION_TIMEOUT) {
					throw new HttpClientException("Timeout while waiting for execution " + executionId);
				}			
				_logger.debug("Waiting...");
				try {
					Thread.sleep(pollingInterval);
				} catch (InterruptedException e) {
					// Interruption during the sleep ends the wait with an HttpClientException that
					// carries the InterruptedException as its cause.
					throw new HttpClientException("Interrupted while waiting for execution " + executionId, e);
				}
			}
		}
		
		return responseValues;
	}
	public Map<String, String> checkExecutionStatus(String executionId) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		Request request = new Request(RequestType.EXECUTION_STATUS, executionId, parameters);
		
		// The URL names of every ScriptExecutionStatusParameter are passed as the required
		// properties of the status response.
		Set<String> requiredProperties = getExecutionStatusPropertyNames();
		Map<String, String> responseValues = sendValuesRequest(request, requiredProperties);
		
		return responseValues;
	}
	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so any other text counts as
	 * not completed and polling continues; a missing value throws. The execution id is used only
	 * in the error message.
	 */
	public boolean checkExecutionCompletion(String executionId, Map<String, String> responseValues) throws HttpClientException {
		String completedStr = getResponseValue(ScriptExecutionStatusParameter.COMPLETED, responseValues);
		if (completedStr == null) {
			throw new HttpClientException("Failed to check if execution " + executionId + " was completed.");
		}
		boolean completed = Boolean.parseBoolean(completedStr);
		return completed;
	}
	
	public String abortScript(String executionId) throws HttpClientException {
		// Defaults to a non-admin abort.
		boolean asAdmin = false;
		String status = abortScript(executionId, asAdmin);
		return status;
	}
	public String abortScript(String executionId, boolean asAdmin) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		asAdmin(asAdmin, parameters);
		
		Request request = new Request(RequestType.ABORT_EXECUTION, executionId, parameters);
		Map<String, String> responseValues = sendValuesRequest(request, null);
		
		// Returns the status field that getStatus extracts from the abort response.
		String status = getStatus(responseValues);
		return status;
	}

	
	
	/**
	 * The resource is "scripts" for a null key, or for example "scripts/lib" for key "lib", listed
	 * through the repositories client.
	 */
	public List<String> listScripts(String repositoryKey) throws HttpClientException {
		String resource = SCRIPTS_REPOSITORY;
		if (repositoryKey != null) {
			resource += "/" + repositoryKey;
		}
		List<String> scripts = _repositoriesHttpClient.list(resource);
		return scripts;
	}
	
	
	
	
	/**
	 * A null availableTo lists devices without the AVAILABLE_TO filter. Unlike DevicesHttpClient,
	 * this returns the raw maps taken from each handset element, with every DeviceProperty URL
	 * name required.
	 */
	public List<Map<String, String>> listDevices(String availableTo) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		if (availableTo != null) {
			addParameter(parameters, DeviceParameter.AVAILABLE_TO, availableTo);
		}
		
		Request request = new Request(RequestType.LIST_DEVICES, parameters);
		
		Set<String> requiredProperties = getDevicePropertyNames();
		List<Map<String, String>> devices = sendListMapValuesRequest(request, DEVICES_XPATH, requiredProperties);
		
		return devices;
	}
	
	
	
	
	/**
	 * Returns the report parsed as an XML document; downloadReport instead asks for a given format
	 * and returns the raw stream.
	 */
	public Document downloadReportDocument(String reportKey) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		
		Request request = new Request(RequestType.DOWNLOAD_REPORT, reportKey, parameters);
		
		Document doc = sendDocumentRequest(request);
		
		return doc;
	}
	public InputStream downloadReport(String reportKey, MediaType mediaType) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		// mediaType must be non-null, since its URL name is read directly.
		addParameter(parameters, GenericParameter.FORMAT, mediaType.asUrlParameter());
		
		Request request = new Request(RequestType.DOWNLOAD_REPORT, reportKey, parameters);
		
		InputStream stream = sendDataRequest(request);
		
		return stream;
	}
	
	
	/**
	 * Looks in the services section first: if the first services element has a child named
	 * containerName, its paths alone are returned and devices are never examined. Otherwise every
	 * device element whose id text equals deviceId exactly adds its container's paths, so several
	 * matching devices all contribute. deviceId must be non-null because equals is called on it.
	 * The type goes to the server as the TYPE filter, while containerName only selects the child
	 * element. Nothing found yields an empty list and an info log.
	 */
	public List<String> getReportAttachmentPaths(String reportKey, String deviceId, String type, String containerName) throws HttpClientException {
		List<String> paths = new LinkedList<String>();
		
		Document reportInfo = getReportAttachments(reportKey, type);
		List<Node> services = reportInfo.selectNodes(SERVICES_XPATH);
		if ((services != null) && (!services.isEmpty())) {
			Element root = (Element) services.get(0);
			boolean foundService = addAttachments(root, containerName, paths);
			if (foundService) {
				return paths;
			}
		}
		
		List<Node> devices = reportInfo.selectNodes(DEVICE_XPATH);
		if (devices != null) {
			boolean foundDevice = false;
			for (Node deviceN : devices) {
				Element device = (Element) deviceN;
				Element id = device.element(ID);
				if ((id != null) && (deviceId.equals(id.getText()))) {
					foundDevice = true;
					boolean foundType = addAttachments(device, containerName, paths);
					if (!foundType) {
						_logger.info("No {} attachments found for device {}  in report {}", new Object[] {type, deviceId, reportKey});
					}
				}
			}
			
			if (!foundDevice) {
				_logger.info("No info found for device {} in report {}", deviceId, reportKey);
			}
		}
		else {
			_logger.info("No devices found in report {}", reportKey);
		}
		
		return paths;
	}
	/**
	 * Adds the text of each direct child of the containerName element, in document order. An
	 * existing but empty container still returns true, so in the services case the device scan is
	 * skipped and an empty list is returned.
	 */
	private boolean addAttachments(Element root, String containerName, List<String> paths) {
		boolean found = false;
		
		Element attachmentRoot = root.element(containerName);
		if (attachmentRoot != null) { // got attachments in the requested type
			found = true;
			List<Element> attachments = attachmentRoot.elements();
			for (Element attachment : attachments) {
				paths.add(attachment.getText());
			}
		}
		
		return found;
	}
	/**
	 * Fetches the attachment index of a report as XML, filtered by the TYPE parameter.
	 */
	private Document getReportAttachments(String reportKey, String type) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		addParameter(parameters, ReportParameter.TYPE, type);
		
		Request request = new Request(RequestType.REPORT_ATTACHMENTS, reportKey, parameters);
		
		Document doc = sendDocumentRequest(request);
		
		return doc;
	}
	
	
	/**
	 * The caller picks the request type, so the same attachment parameter can go to any request
	 * type. attachmentPath is sent as ATTACHMENT, for example a path from
	 * getReportAttachmentPaths.
	 */
	public InputStream downloadReportAttachment(String reportKey, String attachmentPath, RequestType requestType) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		addParameter(parameters, ReportParameter.ATTACHMENT, attachmentPath);
		
		Request request = new Request(requestType, reportKey, parameters);
		
		InputStream stream = sendDataRequest(request);
		
		return stream;
	}
	
	
	/**
	 * Both name-set builders create a new set on each call; duplicates collapse and iteration
	 * order is not fixed.
	 */
	public Set<String> getDevicePropertyNames() {
		Set<String> properties = new HashSet<String>();
		for (DeviceProperty property : DeviceProperty.values()) {
			properties.add(property.asUrlParameter());
		}
		return properties;
	}
	public Set<String> getExecutionStatusPropertyNames() {
		Set<String> properties = new HashSet<String>();
		for (ScriptExecutionStatusParameter property : ScriptExecutionStatusParameter.values()) {
			properties.add(property.asUrlParameter());
		}
		return properties;
	}
	
	/**
	 * Unlike executeScript, sends no script key: the script and options come only from
	 * startParams. Success is judged by the same execution-id test.
	 */
	public ScriptExecutionResult startExecution(StartExecutionParameters startParams) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		addStartParams(parameters, startParams);
		
		Request request = new Request(RequestType.START_EXECUTION, parameters);
		Map<String, String> responseValues = sendValuesRequest(request, null);
		ScriptExecutionResult result = createScriptExecutionResult(responseValues);

		return result;
	}
	/**
	 * Same as startExecution, but aimed at an existing execution id.
	 */
	public ScriptExecutionResult startPlay(String executionId, StartExecutionParameters startParams) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		addStartParams(parameters, startParams);
		
		Request request = new Request(RequestType.START_PLAY, executionId, parameters);
		Map<String, String> responseValues = sendValuesRequest(request, null);
		ScriptExecutionResult result = createScriptExecutionResult(responseValues);

		return result;
	}
	/**
	 * A null startParams, or a null field in it, leaves that option out of the request. Boolean
	 * options are written with toString, so a TRUE video flag becomes output.video=true.
	 */
	private void addStartParams(List<ParameterValue> parameters, StartExecutionParameters startParams) {
		if (startParams != null) {
			String scriptName = startParams.getScriptName(); 
			if (scriptName != null) {
				addParameter(parameters, ScriptExecutionParameter.SCRIPT_NAME, scriptName);
			}
			String entityType = startParams.getEntityType(); 
			if (entityType != null) {
				addParameter(parameters, ScriptExecutionParameter.ENTITY_TYPE, entityType);
			}
			
			Boolean report = startParams.getReport();
			if (report != null) {
				addParameter(parameters, OUTPUT_PREFIX + "report", report.toString());
			}
			
			Boolean video = startParams.getVideo();
			if (video != null) {
				addParameter(parameters, OUTPUT_PREFIX + "video", video.toString());
			}

			String visibility = startParams.getVisibility();
			if (visibility != null) {
				addParameter(parameters, OUTPUT_PREFIX + "visibility", visibility);
			}
		}
	}
	
	/**
	 * Stop and end both return the status field of the response without examining it.
	 */
	public String stopPlay(String executionId) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		
		Request request = new Request(RequestType.STOP_PLAY, executionId, parameters);
		Map<String, String> responseValues = sendValuesRequest(request, null);
		String status = getStatus(responseValues);
		
		return status;
	}
	
	
	public String endExecution(String executionId) throws HttpClientException {
		List<ParameterValue> parameters = initParameters();
		
		Request request = new Request(RequestType.END_EXECUTION, executionId, parameters);
		Map<String, String> responseValues = sendValuesRequest(request, null);
		String status = getStatus(responseValues);
		
		return status;
	}

	
	
	
	/**
	 * Sends a command into a running execution and returns the parsed response values.
	 */
	public Map<String, String> executeCommand(String executionId, String command, String subcommand, Map<String, String> commandParameters, Map<String, String> commandSecuredParameters) throws HttpClientException {
		Request request = createCommandRequest(executionId, command, subcommand, commandParameters, commandSecuredParameters);
		
		Map<String, String> responseValues = sendValuesRequest(request, null);
		
		return responseValues;
	}
	/**
	 * Reads the raw response text, parses it with no required properties, then overwrites
	 * returnValue with the raw text found between its tags.
	 */
	public Map<String, String> executeDataCommand(String executionId, String command, String subcommand, Map<String, String> commandParameters, Map<String, String> commandSecuredParameters) throws HttpClientException {
		Request request = createCommandRequest(executionId, command, subcommand, commandParameters, commandSecuredParameters);
		
		StringResponse response = sendTextRequest(request);
		Map<String, String> responseValues = parseResponse(null, response);
		updateReturnValue(responseValues, response.getResponseString());
		
		return responseValues;
	}
	/**
	 * commandParameters must be non-null, since it is iterated without a check; secured parameters
	 * and the subcommand are optional. Each entry gets a name prefixed by PARAM or SECURED_PARAM,
	 * and the request carries UTF-8 encoding.
	 */
	private Request createCommandRequest(String executionId, String command, String subcommand, Map<String, String> commandParameters, Map<String, String> commandSecuredParameters) {
		List<ParameterValue> parameters = initParameters();
		addParameter(parameters, ScriptExecutionParameter.COMMAND, command);
		if (subcommand != null) {
			addParameter(parameters, ScriptExecutionParameter.SUBCOMMAND, subcommand);
		}

		for (Map.Entry<String, String> param : commandParameters.entrySet()) {
			addCommandParameter(parameters, param.getKey(), param.getValue());
		}
		if (commandSecuredParameters != null) {
			for (Map.Entry<String, String> param : commandSecuredParameters.entrySet()) {
				addCommandSecuredParameter(parameters, param.getKey(), param.getValue());
			}
		}
		
		Request request = new Request(RequestType.EXECUTE_COMMAND, executionId, parameters);
		request.setEncoding("UTF-8");
		
		return request;
	}
	/**
	 * Acts only when parsing already found returnValue. It takes the first occurrence of the tag
	 * name and of "/" plus the name, skips the name and one more character, and stops one
	 * character before the slash. For "<returnValue>a<b></returnValue>" the name starts at 1, so
	 * the text begins at 1+11+1=13; the slash is at 18, so it ends at 17, giving "a<b>" with inner
	 * markup kept. If either index is missing or out of order, the parsed value stays.
	 */
	private void updateReturnValue(Map<String, String> responseValues, String response) {
		// manually retrieve <returnValue> (if exists)
		String returnValueTag = ScriptExecutionStatusParameter.RETURN_VALUE.asUrlParameter();
		if (responseValues.containsKey(returnValueTag)) {
			String returnValue = null;
			int startIndex = response.indexOf(returnValueTag);
			int endIndex = response.indexOf("/" + returnValueTag);
			if ((startIndex > -1) && (endIndex > startIndex)) {
				returnValue = response.substring(
						startIndex + returnValueTag.length() + 1,
						endIndex - 1);
			}
			if (returnValue != null) {
				responseValues.put(returnValueTag, returnValue);
			}
		}
	}
	
	
	
	/**
	 * Public and static, usable without a client instance. The name is the PARAM URL name, a dot
	 * and the given name, so "timeout" becomes PARAM's URL name followed by ".timeout".
	 */
	public static void addCommandParameter(List<ParameterValue> parameters, String name, String value) {
		addParameter(parameters, ScriptExecutionParameter.PARAM.asUrlParameter() + '.' + name, value);
	}
	/**
	 * Same naming, with the SECURED_PARAM URL name as prefix.
	 */
	private void addCommandSecuredParameter(List<ParameterValue> parameters, String name, String value) {
		addParameter(parameters, ScriptExecutionParameter.SECURED_PARAM.asUrlParameter() + '.' + name, value);
	}
}

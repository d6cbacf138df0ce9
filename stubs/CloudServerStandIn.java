/*
 * A stand-in for the device-lab cloud server that this library's clients talk to. The real server
 * commands phones in cradles and cannot be had here; this one keeps a small lab in memory, read at
 * start from stubs/lab.xml, and answers the operations the clients send over the same wire:
 * /services/<path>[/<itemId>]?operation=<op>&..., credentials checked on every request, nested
 * XML replies, and <response><errorMessage> with an HTTP 4xx code on errors. Repository items,
 * executions and their reports live in memory only; report images are blank placeholder PNGs.
 *
 * From the project root: java stubs/CloudServerStandIn.java [port]   (port 8080 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Each request under /services/ is parsed into a Call holding the path, item id, decoded query
 * values, body, content type and Host header. It is then authenticated by a report token, a
 * securityToken or accessToken, or a user password, and routed by dispatch on "path/operation" to
 * a handler that reads or changes the in-memory tables, repository items and executions. A handler
 * answers either a DOM document, built through reply, under and put so that dotted keys become
 * nested elements, or a Download of raw bytes with its own content type, which handle writes with
 * code 200; a Refusal thrown anywhere becomes an errorMessage reply with its code, and any other
 * exception becomes one with 500. Group, reservation and execution ids all come from one shared
 * counter. Each execution is registered both by id and by report key, which the report operations
 * and report links look up; a script run completes on its second status check, while an
 * interactive one stays Running until end or abort.
 */
public class CloudServerStandIn implements HttpHandler {

	private static final String DATA_FILE = "stubs/lab.xml";
	private static final String XML_TYPE = "text/xml; charset=UTF-8";
	/**
	 * Query names that are never a record's value, so list filters and stored values skip them.
	 */
	private static final Set<String> CONTROL_PARAMETERS = Set.of("operation", "responseFormat", "user", "password",
			"securityToken", "accessToken", "admin", "username", "userPassword");

	/**
	 * Records by kind (the data file's element names: handset, cradle, user, group; then reservation
	 * and schedule), each by its id.
	 */
	private final Map<String, Map<String, Map<String, String>>> _tables = new HashMap<>();
	private final Map<String, String> _passwords = new HashMap<>();
	/**
	 * The user of each token, keyed by the parameter that carries it and its value, e.g.
	 * "securityToken=abc".
	 */
	private final Map<String, String> _tokens = new HashMap<>();
	/**
	 * Repository items by "<area>/<key>", with the content type they were uploaded with.
	 */
	private final Map<String, Download> _items = new LinkedHashMap<>();
	private final Map<String, Execution> _executions = new HashMap<>();
	private final Map<String, Execution> _reports = new HashMap<>();
	private int _lastId;
	private HttpServer _server;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("Cloud server stand-in on http://localhost:" + port + "/ with the lab of " + DATA_FILE);
	}

	/**
	 * Starts on the loopback address with the lab of the data file; port 0 takes a free port.
	 */
	public static CloudServerStandIn start(int port) throws Exception {
		CloudServerStandIn standIn = new CloudServerStandIn();
		standIn.load(new File(DATA_FILE));
		standIn._server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		standIn._server.createContext("/services/", standIn);
		standIn._server.start();
		return standIn;
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	private void load(File dataFile) throws Exception {
		Element lab = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
		for (Node node = lab.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Map<String, String> record = new LinkedHashMap<>();
				NamedNodeMap attributes = node.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					record.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
				}
				String kind = node.getNodeName();
				if (kind.equals("token")) {
					_tokens.put(record.get("kind") + "=" + record.get("value"), record.get("user"));
				} else {
					if (kind.equals("user")) {
						_passwords.put(record.get("userId"), record.remove("password"));
					}
					table(kind).put(record.get(idField(kind)), record);
				}
			}
		}
	}

	private Map<String, Map<String, String>> table(String kind) {
		return _tables.computeIfAbsent(kind, k -> new LinkedHashMap<>());
	}

	private static String idField(String kind) {
		switch (kind) {
		case "handset":
			return "deviceId";
		case "user":
			return "userId";
		default:
			return "id";
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String contentType = XML_TYPE;
		byte[] body;
		try {
			Call call = new Call(exchange);
			authenticate(call);
			Object reply = dispatch(call);
			if (reply instanceof Download download) {
				body = download._bytes;
				contentType = download._contentType;
			} else {
				body = toBytes((Document) reply);
			}
		} catch (Refusal refusal) {
			code = refusal._code;
			body = toBytes(errorReply(refusal.getMessage()));
		} catch (Exception e) {
			code = 500;
			body = toBytes(errorReply(String.valueOf(e)));
		}
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Answers an XML document, or a Download of other bytes.
	 */
	private Object dispatch(Call call) throws Exception {
		switch (call._path + "/" + call._operation) {
		case "handsets/list":
			return list("handset", call);
		case "handsets/info":
			return info("handset", call);
		case "cradles/list":
			return list("cradle", call);
		case "cradles/info":
			return info("cradle", call);
		case "repositories/upload":
			return upload(call);
		case "repositories/download":
			return item(call._itemId);
		case "repositories/list":
			return listItems(call._itemId);
		case "repositories/delete":
			item(call._itemId);
			_items.remove(call._itemId);
			return status("Success");
		case "executions/execute":
			return execute(call);
		case "executions/start":
			return reply("response", startValues(call, newExecution(call, call._parameters.get("scriptName"), true)));
		case "executions/startPlay":
			return reply("response", startValues(call, running(call._itemId)));
		case "executions/status":
			return executionStatus(call);
		case "executions/command":
			return command(call);
		case "executions/abort":
			running(call._itemId)._status = "Aborted";
			return status("Aborted");
		case "executions/stopPlay":
			return status(running(call._itemId)._status);
		case "executions/end":
			running(call._itemId)._status = "Completed";
			return status("Completed");
		case "reports/download":
			return report(call);
		case "reports/attachments":
			return attachments(call);
		case "reports/image":
		case "reports/log":
			return attachment(call);
		case "users/info":
			return info("user", call);
		case "users/list":
			return list("user", call);
		case "users/create":
		case "users/update":
		case "users/delete":
		case "users/activate":
		case "users/deactivate":
		case "users/addRoles":
		case "users/removeRoles":
		case "users/changePassword":
			return user(call);
		case "groups/info":
			return info("group", call);
		case "groups/list":
			return list("group", call);
		case "groups/create":
			Map<String, String> group = new LinkedHashMap<>(Map.of("id", "group-" + ++_lastId));
			table("group").put(group.get("id"), store(group, call));
			return reply("response", under("group", group));
		case "groups/update":
			return reply("response", under("group", store(find("group", call._itemId), call)));
		case "groups/delete":
			return reply("response", under("group", table("group").remove(find("group", call._itemId).get("id"))));
		case "reservations/create":
			return createReservations(call);
		case "reservations/update":
			Map<String, String> reservation = find("reservation", call._itemId);
			Map<String, String> moved = new LinkedHashMap<>(reservation);
			for (String name : List.of("startTime", "endTime", "description")) {
				moved.put(name, call._parameters.getOrDefault(name, reservation.get(name)));
			}
			reservation.putAll(checkReservation(moved));
			return status("Success");
		case "reservations/delete":
			Map<String, String> ended = find("reservation", call._itemId);
			boolean entire = "entire".equals(call._parameters.get("scope"));
			table("reservation").values().removeIf(other -> other == ended || entire && other.get("resourceId").equals(ended.get("resourceId")));
			return status("Success");
		case "reservations/info":
			return info("reservation", call);
		case "reservations/list":
			return list("reservation", reservations(call._parameters));
		case "schedules/create":
			String scheduleKey = call._parameters.get("scheduleKey");
			if (table("schedule").containsKey(scheduleKey)) {
				throw new Refusal(409, "Schedule '" + scheduleKey + "' already exists");
			}
			Map<String, String> schedule = new LinkedHashMap<>(Map.of("visibility", "PRIVATE", "status", "ACTIVE", "owner", call._user));
			schedule.put("creationTimeMillis", String.valueOf(System.currentTimeMillis()));
			table("schedule").put(scheduleKey, storeSchedule(schedule, call));
			return reply("response", under("schedule", schedule));
		case "schedules/info":
			return info("schedule", call);
		case "schedules/update":
			return reply("response", under("schedule", storeSchedule(find("schedule", call._itemId), call)));
		case "schedules/delete":
			// One-level and two-level readers both find the status.
			table("schedule").remove(find("schedule", call._itemId).get("key"));
			return reply("response", Map.of("status", "Success", "schedule.status", "Success"));
		case "schedules/list":
			List<Map<String, String>> schedules = new ArrayList<>();
			for (Map<String, String> listed : table("schedule").values()) {
				if (matches(listed, call._parameters) && (call._itemId == null || call._itemId.equalsIgnoreCase(listed.get("visibility")))) {
					schedules.add(listed);
				}
			}
			return list("schedule", schedules);
		default:
			throw new Refusal(400, "Unknown operation '" + call._operation + "' on " + call._path);
		}
	}

	private void authenticate(Call call) {
		// A report link opens that report's renderings alone, without other credentials.
		Execution linked = _reports.get(call._itemId);
		if (linked != null && "download".equals(call._operation) && linked._token.equals(call._parameters.get("reportToken"))) {
			call._user = linked._owner;
			return;
		}
		String user = _tokens.get("securityToken=" + call._parameters.get("securityToken"));
		if (user == null) {
			user = _tokens.get("accessToken=" + call._parameters.get("accessToken"));
		}
		String password = call._parameters.get("password");
		if (user == null && password != null && password.equals(_passwords.get(call._parameters.get("user")))) {
			user = call._parameters.get("user");
		}
		Map<String, String> record = user == null ? null : table("user").get(user);
		if (record == null || "inactive".equals(record.get("status"))) {
			throw new Refusal(401, "Authentication failed: unknown or inactive user, wrong password or unknown token");
		}
		call._user = user;
	}

	/**
	 * Lists the records of a kind whose values equal every value sent.
	 */
	private Document list(String kind, Call call) throws Exception {
		List<Map<String, String>> records = new ArrayList<>();
		for (Map<String, String> record : table(kind).values()) {
			if (matches(record, call._parameters)) {
				records.add(record);
			}
		}
		return list(kind, records);
	}

	/**
	 * Handsets and cradles are listed under a root named after them; everything else under
	 * <response><kinds>, users and groups one level deeper still, since their clients read at depth 2.
	 */
	private static Document list(String kind, List<Map<String, String>> records) throws Exception {
		boolean lab = kind.equals("handset") || kind.equals("cradle");
		Document reply = newDocument(lab ? kind + "s" : "response");
		Element list = lab ? reply.getDocumentElement() : add(reply.getDocumentElement(), kind + "s");
		for (Map<String, String> record : records) {
			put(add(list, kind), kind.equals("user") || kind.equals("group") ? under(kind, record) : record);
		}
		return reply;
	}

	private static boolean matches(Map<String, String> record, Map<String, String> filter) {
		for (Map.Entry<String, String> entry : filter.entrySet()) {
			if (!CONTROL_PARAMETERS.contains(entry.getKey()) && !entry.getValue().equalsIgnoreCase(record.get(entry.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A handset or cradle answers its values under the root; anything else under <response><kind>.
	 */
	private Document info(String kind, Call call) throws Exception {
		Map<String, String> record = find(kind, call._itemId);
		return kind.equals("handset") || kind.equals("cradle") ? reply(kind, record) : reply("response", under(kind, record));
	}

	/**
	 * Stores the values sent, all but the control parameters, in the record; a group named for a
	 * user must exist.
	 */
	private Map<String, String> store(Map<String, String> record, Call call) {
		for (Map.Entry<String, String> entry : call._parameters.entrySet()) {
			if (!CONTROL_PARAMETERS.contains(entry.getKey())) {
				record.put(entry.getKey(), entry.getValue());
			}
		}
		String groupId = record.get("groups.group.id");
		if (groupId != null) {
			find("group", groupId);
		}
		return record;
	}

	private Document user(Call call) throws Exception {
		Map<String, String> user;
		if (call._operation.equals("create")) {
			String name = call._parameters.get("username");
			if (table("user").containsKey(name)) {
				throw new Refusal(409, "User '" + name + "' already exists");
			}
			user = new LinkedHashMap<>(Map.of("userId", name, "status", "active"));
			table("user").put(name, store(user, call));
			_passwords.put(name, call._parameters.get("userPassword"));
		} else {
			user = find("user", call._itemId);
		}
		Set<String> roles = new LinkedHashSet<>(List.of(user.getOrDefault("roles", "").split(",")));
		roles.remove("");
		List<String> sentRoles = List.of(call._parameters.getOrDefault("roles", "").split(","));
		switch (call._operation) {
		case "update":
			store(user, call);
			break;
		case "delete":
			table("user").remove(call._itemId);
			_passwords.remove(call._itemId);
			break;
		case "activate":
		case "deactivate":
			user.put("status", call._operation.equals("activate") ? "active" : "inactive");
			break;
		case "addRoles":
			roles.addAll(sentRoles);
			user.put("roles", String.join(",", roles));
			break;
		case "removeRoles":
			roles.removeAll(sentRoles);
			user.put("roles", String.join(",", roles));
			break;
		case "changePassword":
			_passwords.put(call._itemId, call._parameters.get("userPassword"));
			break;
		default:
		}
		return reply("response", under("user", user));
	}

	private Map<String, String> find(String kind, String id) {
		return found(table(kind).get(id), kind + " with id '" + id + "'");
	}

	/**
	 * The value, or a 404 reply when there is none.
	 */
	private static <T> T found(T value, String description) {
		if (value == null) {
			throw new Refusal(404, "No " + description);
		}
		return value;
	}

	private Document upload(Call call) throws Exception {
		if (!call._itemId.contains("/")) {
			throw new Refusal(400, "A repository item is named <area>/<key>, not '" + call._itemId + "'");
		}
		if (_items.containsKey(call._itemId) && !"true".equals(call._parameters.get("overwrite"))) {
			throw new Refusal(409, "Item '" + call._itemId + "' already exists and overwrite is not set");
		}
		String contentType = call._contentType != null ? call._contentType : "application/octet-stream";
		_items.put(call._itemId, new Download(call._content, contentType));
		return status("Success");
	}

	private Download item(String id) {
		return found(_items.get(id), "repository item '" + id + "'");
	}

	/**
	 * Lists the keys in an area, or in an area under a key prefix: "scripts/PRIVATE:folder".
	 */
	private Document listItems(String id) throws Exception {
		String area = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
		String prefix = id.contains("/") ? id : id + "/";
		Document reply = newDocument("response");
		Element items = add(reply.getDocumentElement(), "items");
		for (String item : _items.keySet()) {
			if (item.startsWith(prefix)) {
				add(items, "item").setTextContent(item.substring(area.length() + 1));
			}
		}
		return reply;
	}

	private String script(String scriptKey) {
		if (!_items.containsKey("scripts/" + scriptKey)) {
			throw new Refusal(404, "No script '" + scriptKey + "' in the repository");
		}
		return scriptKey;
	}

	private Document execute(Call call) throws Exception {
		Execution execution = newExecution(call, script(call._parameters.get("scriptKey")), false);
		String deviceId = call._parameters.get("param.DUT");
		if (deviceId != null) {
			find("handset", deviceId);
			execution._devices.add(deviceId);
		}
		for (Map.Entry<String, String> parameter : call._parameters.entrySet()) {
			if (parameter.getKey().startsWith("param.") && !parameter.getKey().equals("param.DUT")) {
				execution._rows.add(new String[] { "parameter", parameter.getKey().substring(6) + "=" + parameter.getValue() });
			}
		}
		return reply("response", startValues(call, execution));
	}

	/**
	 * Reserves each device sent to the caller, or none when one of them cannot be reserved.
	 */
	private Document createReservations(Call call) throws Exception {
		List<Map<String, String>> created = new ArrayList<>();
		for (String deviceId : call._parameters.getOrDefault("resourceIds", "").split(",")) {
			Map<String, String> reservation = new LinkedHashMap<>();
			reservation.put("id", "reservation-" + ++_lastId);
			reservation.put("resourceId", deviceId);
			reservation.put("reservedTo", call._user);
			reservation.put("reservedBy", call._user);
			reservation.put("status", "SCHEDULED");
			reservation.put("created", String.valueOf(System.currentTimeMillis()));
			reservation.put("startTime", call._parameters.get("startTime"));
			reservation.put("endTime", call._parameters.get("endTime"));
			reservation.put("description", call._parameters.getOrDefault("description", ""));
			created.add(checkReservation(reservation));
		}
		Document reply = newDocument("response");
		Element ids = add(reply.getDocumentElement(), "reservationIds");
		for (Map<String, String> reservation : created) {
			table("reservation").put(reservation.get("id"), reservation);
			add(ids, "reservationId").setTextContent(reservation.get("id"));
		}
		return reply;
	}

	/**
	 * A reservation names a known device, ends after it starts and overlaps no other reservation of
	 * that device.
	 */
	private Map<String, String> checkReservation(Map<String, String> reservation) {
		String deviceId = reservation.get("resourceId");
		find("handset", deviceId);
		long start = Long.parseLong(reservation.get("startTime"));
		long end = Long.parseLong(reservation.get("endTime"));
		if (end <= start) {
			throw new Refusal(400, "A reservation must end after it starts");
		}
		for (Map<String, String> other : reservations(Map.of("resourceIds", deviceId, "startTime", "" + start, "endTime", "" + end))) {
			if (!other.get("id").equals(reservation.get("id"))) {
				throw new Refusal(409, "Device " + deviceId + " is already reserved to " + other.get("reservedTo") + " in that time");
			}
		}
		reservation.put("lastModified", String.valueOf(System.currentTimeMillis()));
		return reservation;
	}

	/**
	 * The reservations of the devices sent (resourceIds), that overlap the time window sent and are
	 * reserved to the user sent; each filter applies only when it is sent.
	 */
	private List<Map<String, String>> reservations(Map<String, String> filter) {
		List<String> deviceIds = filter.containsKey("resourceIds") ? List.of(filter.get("resourceIds").split(",")) : null;
		long start = Long.parseLong(filter.getOrDefault("startTime", "" + Long.MIN_VALUE));
		long end = Long.parseLong(filter.getOrDefault("endTime", "" + Long.MAX_VALUE));
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> reservation : table("reservation").values()) {
			if ((deviceIds == null || deviceIds.contains(reservation.get("resourceId"))) && Long.parseLong(reservation.get("startTime")) < end
					&& start < Long.parseLong(reservation.get("endTime"))
					&& filter.getOrDefault("reservedTo", reservation.get("reservedTo")).equals(reservation.get("reservedTo"))) {
				found.add(reservation);
			}
		}
		return found;
	}

	/**
	 * Stores the values sent in a schedule: its key, the script to run, which must be stored, and its
	 * recurrence.
	 */
	private Map<String, String> storeSchedule(Map<String, String> schedule, Call call) {
		script(call._parameters.getOrDefault("scriptKey", schedule.get("scriptKey")));
		store(schedule, call);
		for (String[] names : new String[][] { { "scheduleKey", "key" }, { "recurrence", "recurrence.properties.key" } }) {
			String value = schedule.remove(names[0]);
			if (value != null) {
				schedule.put(names[1], value);
			}
		}
		return schedule;
	}

	private Execution newExecution(Call call, String script, boolean interactive) {
		Execution execution = new Execution();
		execution._id = "execution-" + ++_lastId;
		execution._reportKey = "PRIVATE:runs/" + execution._id + ".xml";
		execution._script = script;
		execution._owner = call._user;
		execution._interactive = interactive;
		_executions.put(execution._id, execution);
		_reports.put(execution._reportKey, execution);
		return execution;
	}

	private Execution running(String id) {
		Execution execution = found(_executions.get(id), "execution '" + id + "'");
		if (!execution._status.equals("Running")) {
			throw new Refusal(409, "Execution '" + id + "' is not running but " + execution._status);
		}
		return execution;
	}

	/**
	 * The id, report key and report links of an execution that started.
	 */
	private Map<String, String> startValues(Call call, Execution execution) {
		Map<String, String> values = new LinkedHashMap<>();
		values.put("executionId", execution._id);
		values.put("reportKey", execution._reportKey);
		String link = "http://" + call._host + "/services/reports/" + execution._reportKey + "?operation=download&reportToken=" + execution._token
				+ "&format=";
		values.put("singleTestReportUrl", link + "html");
		values.put("testGridReportUrl", link + "csv");
		values.put("reportPdfUrl", link + "pdf");
		return values;
	}

	/**
	 * A script run reports completed=false on its first status check and completes on the next.
	 */
	private Document executionStatus(Call call) throws Exception {
		Execution execution = found(_executions.get(call._itemId), "execution '" + call._itemId + "'");
		if (execution._checks++ > 0 && !execution._interactive && execution._status.equals("Running")) {
			execution._status = "Completed";
		}
		boolean completed = !execution._status.equals("Running");
		Map<String, String> values = startValues(call, execution);
		values.put("status", execution._status);
		values.put("completed", String.valueOf(completed));
		values.put("progressPercentage", completed ? "100" : "50");
		values.put("failedActions", "0");
		values.put("failedValidations", "0");
		if (completed) {
			values.put("flowEndCode", execution._status.equals("Completed") ? "SUCCESS" : "ABORTED");
			values.put("completionDescription", "Execution " + execution._status.toLowerCase());
		}
		return reply("response", values);
	}

	/**
	 * Device commands of an interactive execution: open, info (one device value as returnValue) and
	 * close.
	 */
	private Document command(Call call) throws Exception {
		Execution execution = running(call._itemId);
		String deviceId = call._parameters.get("param.deviceId");
		String command = call._parameters.get("command") + " " + call._parameters.get("subcommand");
		Map<String, String> values = new LinkedHashMap<>();
		values.put("executionId", execution._id);
		switch (command) {
		case "device open":
			find("handset", deviceId);
			execution._open.add(deviceId);
			execution._devices.add(deviceId);
			break;
		case "device info":
			if (!execution._open.contains(deviceId)) {
				throw new Refusal(409, "Device '" + deviceId + "' is not open in execution " + execution._id);
			}
			String property = call._parameters.get("param.property");
			values.put("returnValue", find("handset", deviceId).get(property));
			command += " " + property;
			break;
		case "device close":
			if (!execution._open.remove(deviceId)) {
				throw new Refusal(409, "Device '" + deviceId + "' is not open in execution " + execution._id);
			}
			break;
		default:
			throw new Refusal(400, "Unknown command '" + command + "'");
		}
		execution._rows.add(new String[] { "command", command + " " + deviceId });
		values.put("flowEndCode", "SUCCESS");
		return reply("response", values);
	}

	private Execution reportExecution(String reportKey) {
		return found(_reports.get(reportKey), "report '" + reportKey + "'");
	}

	/**
	 * The report of an execution, built from its own data: as an XML document when no format is
	 * asked, else in xml, csv, html or pdf.
	 */
	private Object report(Call call) throws Exception {
		List<String[]> rows = reportExecution(call._itemId).rows();
		String format = call._parameters.getOrDefault("format", "xml");
		StringBuilder text = new StringBuilder();
		switch (format) {
		case "xml":
			Document report = newDocument("report");
			for (String[] row : rows) {
				add(report.getDocumentElement(), row[0]).setTextContent(row[1]);
			}
			return report;
		case "csv":
			text.append("name,value\r\n");
			for (String[] row : rows) {
				text.append(row[0]).append(",\"").append(row[1].replace("\"", "\"\"")).append("\"\r\n");
			}
			return new Download(text.toString().getBytes(StandardCharsets.UTF_8), "text/csv; charset=UTF-8");
		case "html":
			text.append("<html><head><title>Report ").append(escape(call._itemId)).append("</title></head><body><table>\n");
			for (String[] row : rows) {
				text.append("<tr><th>").append(row[0]).append("</th><td>").append(escape(row[1])).append("</td></tr>\n");
			}
			return new Download(text.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
		case "pdf":
			return new Download(pdf(rows), "application/pdf");
		default:
			throw new Refusal(400, "Unknown report format '" + format + "'");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A one-page PDF that lists the rows in Helvetica.
	 */
	private static byte[] pdf(List<String[]> rows) {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL");
		for (String[] row : rows) {
			String line = row[0] + ": " + row[1];
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xrefOffset = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Attachment paths of a report: each device's images under its <device>, and the log that the
	 * run as a whole holds under <services>; a container is named after its type in the plural.
	 */
	private Document attachments(Call call) throws Exception {
		Execution execution = reportExecution(call._itemId);
		String type = call._parameters.get("type");
		Document reply = newDocument("response");
		Element devices = add(reply.getDocumentElement(), "devices");
		Element services = add(reply.getDocumentElement(), "services");
		for (String path : execution.attachments()) {
			if (path.startsWith(type + "s/")) {
				String[] parts = path.split("/");
				Element owner = services;
				if (parts.length > 2) {
					owner = add(devices, "device");
					add(owner, "id").setTextContent(parts[1]);
				}
				add(add(owner, type + "s"), type).setTextContent(path);
			}
		}
		return reply;
	}

	private Download attachment(Call call) throws Exception {
		Execution execution = reportExecution(call._itemId);
		String path = call._parameters.get("attachment");
		if (!execution.attachments().contains(path) || !path.startsWith(call._operation + "s/")) {
			throw new Refusal(404, "No " + call._operation + " attachment '" + path + "' in report " + call._itemId);
		}
		if (call._operation.equals("log")) {
			StringBuilder log = new StringBuilder();
			for (String[] row : execution.rows()) {
				log.append(row[0]).append(": ").append(row[1]).append('\n');
			}
			return new Download(log.toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(108, 240, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		return new Download(png.toByteArray(), "image/png");
	}

	private static Document status(String status) throws Exception {
		return reply("response", Map.of("status", status));
	}

	private static Document newDocument(String rootName) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(document.createElement(rootName));
		return document;
	}

	private static Document errorReply(String message) {
		try {
			return reply("response", Map.of("errorMessage", message));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The values one level down, under <name>.
	 */
	private static Map<String, String> under(String name, Map<String, String> values) {
		Map<String, String> nested = new LinkedHashMap<>();
		values.forEach((key, value) -> nested.put(name + "." + key, value));
		return nested;
	}

	/**
	 * A document whose root holds the values.
	 */
	private static Document reply(String rootName, Map<String, String> values) throws Exception {
		Document reply = newDocument(rootName);
		put(reply.getDocumentElement(), values);
		return reply;
	}

	private static Element add(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	/**
	 * Writes each value under its name, a dotted name as nested elements: "operator.name" becomes
	 * <operator><name>value</name></operator>, sharing <operator> with "operator.country".
	 */
	private static void put(Element parent, Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet()) {
			Element element = parent;
			for (String name : entry.getKey().split("\\.")) {
				Element child = null;
				for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node.getNodeName().equals(name)) {
						child = (Element) node;
					}
				}
				element = child != null ? child : add(element, name);
			}
			element.setTextContent(entry.getValue());
		}
	}

	private static byte[] toBytes(Document document) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(bytes));
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One request as the clients send it.
	 */
	private static class Call {
		private final String _path;
		private final String _itemId;
		private final String _operation;
		private final Map<String, String> _parameters = new LinkedHashMap<>();
		private final byte[] _content;
		private final String _contentType;
		private final String _host;
		private String _user;

		private Call(HttpExchange exchange) throws IOException {
			String rest = exchange.getRequestURI().getPath().substring("/services/".length());
			int slash = rest.indexOf('/');
			_path = slash < 0 ? rest : rest.substring(0, slash);
			_itemId = slash < 0 ? null : rest.substring(slash + 1);
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					_parameters.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
				}
			}
			_operation = _parameters.get("operation");
			_content = exchange.getRequestBody().readAllBytes();
			_contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			_host = exchange.getRequestHeaders().getFirst("Host");
		}

		/**
		 * Values come percent-encoded in ISO-8859-1, or in UTF-8 for commands: UTF-8 where the bytes
		 * are valid UTF-8.
		 */
		private static String decode(String raw) {
			byte[] bytes = URLDecoder.decode(raw, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
			try {
				return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
			} catch (CharacterCodingException e) {
				return new String(bytes, StandardCharsets.ISO_8859_1);
			}
		}
	}

	/**
	 * Bytes answered as they are, with their content type.
	 */
	private record Download(byte[] _bytes, String _contentType) {
	}

	/**
	 * A script run or an interactive execution, with what its report is built from.
	 */
	private static class Execution {
		private String _id;
		private String _reportKey;
		private String _script;
		private String _owner;
		private boolean _interactive;
		private String _status = "Running";
		private int _checks;
		private final String _token = UUID.randomUUID().toString();
		private final Set<String> _devices = new LinkedHashSet<>();
		private final Set<String> _open = new LinkedHashSet<>();
		/**
		 * Parameters and commands, in the order they came.
		 */
		private final List<String[]> _rows = new ArrayList<>();

		private List<String[]> rows() {
			List<String[]> rows = new ArrayList<>();
			rows.add(new String[] { "executionId", _id });
			rows.add(new String[] { "script", String.valueOf(_script) });
			for (String device : _devices) {
				rows.add(new String[] { "device", device });
			}
			rows.add(new String[] { "status", _status });
			rows.addAll(_rows);
			return rows;
		}

		private List<String> attachments() {
			List<String> paths = new ArrayList<>();
			for (String device : _devices) {
				paths.add("images/" + device + "/screen.png");
			}
			paths.add("logs/execution.log");
			return paths;
		}
	}

	/**
	 * Ends a request with an error reply and the given HTTP code.
	 */
	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int _code;

		private Refusal(int code, String message) {
			super(message);
			_code = code;
		}
	}
}

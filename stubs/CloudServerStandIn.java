/*
 * A stand-in for the device-lab cloud server that this library's clients talk to. The real server
 * commands phones in cradles and cannot be had here; this one keeps a small lab in memory, read at
 * start from stubs/lab.xml, and answers the operations the clients send over the same wire:
 * /services/<path>[/<itemId>]?operation=<op>&..., credentials checked on every request, nested
 * XML replies, and <response><errorMessage> with an HTTP 4xx code on errors.
 *
 * From the project root: java stubs/CloudServerStandIn.java [port]   (port 8080 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CloudServerStandIn implements HttpHandler {

	private static final String DATA_FILE = "stubs/lab.xml";
	private static final String XML_TYPE = "text/xml; charset=UTF-8";
	/**
	 * Query names that are never a record's value, so list filters skip them.
	 */
	private static final Set<String> CONTROL_PARAMETERS = Set.of("operation", "responseFormat", "user", "password",
			"securityToken", "accessToken", "admin");

	/**
	 * Records by kind (the data file's element names: handset, cradle, user), each by its id.
	 */
	private final Map<String, Map<String, Map<String, String>>> _tables = new HashMap<>();
	private final Map<String, String> _passwords = new HashMap<>();
	/**
	 * The user of each token, keyed by the parameter that carries it and its value, e.g.
	 * "securityToken=abc".
	 */
	private final Map<String, String> _tokens = new HashMap<>();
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
			body = toBytes(dispatch(call));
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

	private Document dispatch(Call call) throws Exception {
		switch (call._path + "/" + call._operation) {
		case "handsets/list":
			return list("handset", call);
		case "handsets/info":
			return info("handset", call);
		case "cradles/list":
			return list("cradle", call);
		case "cradles/info":
			return info("cradle", call);
		default:
			throw new Refusal(400, "Unknown operation '" + call._operation + "' on " + call._path);
		}
	}

	private void authenticate(Call call) {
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
	 * Lists the records of a kind whose values equal every value sent; the root is named after the
	 * kind in the plural, and each record is one element under it.
	 */
	private Document list(String kind, Call call) throws Exception {
		Document reply = newDocument(kind + "s");
		for (Map<String, String> record : table(kind).values()) {
			if (matches(record, call._parameters)) {
				put(add(reply.getDocumentElement(), kind), record);
			}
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

	private Document info(String kind, Call call) throws Exception {
		Document reply = newDocument(kind);
		put(reply.getDocumentElement(), find(kind, call._itemId));
		return reply;
	}

	private Map<String, String> find(String kind, String id) {
		Map<String, String> record = table(kind).get(id);
		if (record == null) {
			throw new Refusal(404, "No " + kind + " with id '" + id + "'");
		}
		return record;
	}

	private static Document newDocument(String rootName) throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(document.createElement(rootName));
		return document;
	}

	private static Document errorReply(String message) {
		try {
			Document reply = newDocument("response");
			add(reply.getDocumentElement(), "errorMessage").setTextContent(message);
			return reply;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Element add(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	/**
	 * Writes each value under its name, a dotted name as nested elements: "operator.name" becomes
	 * <operator><name>value</name></operator>, sharing <operator> with "operator.country".
	 */
	private static Element put(Element parent, Map<String, String> values) {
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
		return parent;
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

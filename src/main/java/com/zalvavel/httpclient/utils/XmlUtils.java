package com.zalvavel.httpclient.utils;

import com.zalvavel.httpclient.GenericParameter;
import com.zalvavel.httpclient.HttpClientException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlUtils {

	public static Document read(InputStream inputStream) throws DocumentException {
		try {
			SAXReader saxReader;

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setXIncludeAware(false);
			factory.setNamespaceAware(true);

			try {
				// do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				SAXParser parser = factory.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();

				saxReader = new SAXReader(xmlReader);

			} catch (ParserConfigurationException e) {
				// Unsupported features or parser setup failures surface as DocumentException, the
				// same as parse errors.
				throw new DocumentException(e);
			} catch (SAXException e) {
				throw new DocumentException(e);
			}

			// Passing a Reader makes the parser ignore the encoding named in the XML declaration,
			// so bytes are always read as UTF-8.
			Reader streamReader = new InputStreamReader(inputStream, getCharset());

			Document doc = saxReader.read(streamReader);

			return doc;

		} finally {
			// The caller's stream is always closed. Close errors are swallowed so they cannot
			// replace the parse result or exception.
			try {
				inputStream.close();
			} catch (IOException e) {
				// noop
			}
		}
	}

	/**
	 * Unlike the list parsers, this does not turn an error-message element into an exception. With
	 * a null xpath, the whole tree is flattened into dotted keys. Later duplicate names overwrite
	 * earlier ones.
	 */
	public static Map<String, String> parseResponse(String response, String xpath, Set<String> requiredValues,
			int nLevelsToSkip) throws HttpClientException {
		Map<String, String> values = new HashMap<String, String>();
		Document doc = readResponse(response);
		Element root = doc.getRootElement();
		parseResponseElements(xpath, requiredValues, values, root, nLevelsToSkip);

		return values;
	}

	/**
	 * This method parses the current element and all it's sub elements and
	 * create a map with the name of the tags and their content.
	 * 
	 * @param requiredValues
	 *            - a set of values we want to get. Can be null if we want all
	 *            of them.
	 * @param values
	 *            - the map includes the tags and their content.
	 * @param root
	 *            - the element to parse
	 * @param nLevelsToSkip
	 *            - the number of levels to skip - we use this while trying to
	 *            get more than one level down.
	 */
	private static void parseResponseElements(String xpath, Set<String> requiredValues, Map<String, String> values,
			Element root, int nLevelsToSkip) {
		if (xpath == null) {
			parseRecursivelyResponseElements(root, null, values, requiredValues, nLevelsToSkip, 0);
		} else {
			List<Element> elements = selectNodes(root, xpath);
			for (Element element : elements) {
				String name = element.getName();
				if (isRequiredValue(requiredValues, name)) {
					values.put(element.getName(), element.getText());
				}
			}
		}
	}
	
	/**
	 * Elements shallower than nLevelsToSkip get no name, so they add nothing to their children's
	 * prefix. The error-message element is always named. For <r><a><b>1</b></a></r>, skip 0 gives
	 * "r.a.b", skip 1 gives "a.b" and skip 2 gives "b".
	 */
	private static void parseRecursivelyResponseElements(Element currentElement, String parentPrefix,
			Map<String, String> responseElementValues, Set<String> requiredValues, int nLevelsToSkip, int depth) {
		if (currentElement != null) {
			List<Element> elementList = currentElement.elements();

			String elementName = null;
			if (GenericParameter.ERROR_MESSAGE.asUrlParameter().equals(currentElement.getName())
					|| depth >= nLevelsToSkip) {
				elementName = currentElement.getName();
				if (parentPrefix != null) {
					elementName = parentPrefix + '.' + elementName;
				}
			}

			// The root is never stored, even when it has no children. A leaf above the skip depth
			// is stored under a null key.
			if (!currentElement.isRootElement() && (elementList == null || elementList.isEmpty())) // is
																									// leaf
			{
				if (requiredValues == null || requiredValues.contains(elementName)) {
					// Text is trimmed here, while the xpath branches keep getText untrimmed.
					responseElementValues.put(elementName, currentElement.getTextTrim());
				}
			}

			for (Element element : elementList) {
				parseRecursivelyResponseElements(element, elementName, responseElementValues, requiredValues,
						nLevelsToSkip, depth + 1);
			}
		}
	}

	/**
	 * Parse xml list value.
	 * 
	 * @param response
	 *            - returned XML
	 * @param xpath
	 *            - path to the desired element
	 * @param requiredValues
	 *            - a set of the required values (null means all of them)
	 * @return list of values that match the parse path and the required values.
	 * @throws HttpClientException
	 */
	public static List<String> parseListResponse(String response, String xpath, Set<String> requiredValues)
			throws HttpClientException {
		List<String> values = new LinkedList<String>();
		Document doc = readResponse(response);
		Element root = doc.getRootElement();
		checkError(root);

		List<Element> elements = selectNodes(root, xpath);

		for (Element element : elements) {
			String name = element.getName();
			if (isRequiredValue(requiredValues, name)) {
				values.add(element.getText());
			}
		}

		return values;
	}

	/**
	 * Parse xml list of maps values.
	 * 
	 * @param response
	 *            - response
	 * @param xpath
	 *            - path to the desired element
	 * @param requiredValues
	 *            - a set of the required values (null means all of them)
	 * @param nLevelsToSkip
	 *            - how many levels to skip. Root counts as level 1.
	 * @return a list of maps.
	 * @throws HttpClientException
	 */
	public static List<Map<String, String>> parseListMapResponse(String response, String xpath, Set<String> requiredValues, int nLevelsToSkip)
			throws HttpClientException {
		// Each selected element, or each direct child of the root when xpath is null, becomes its
		// own map. Depth is counted from that element, so skip 1 drops its own name from the keys.
		List<Map<String, String>> values = new LinkedList<Map<String, String>>();
		Document doc = readResponse(response);
		Element root = doc.getRootElement();
		checkError(root);

		List<Element> elements;
		if (xpath == null) {
			elements = root.elements();
		} else {
			elements = selectNodes(root, xpath);
		}

		for(Element element : elements) {
			Map<String, String> map = new HashMap<String, String>();
			parseResponseElements(null, requiredValues, map, element, nLevelsToSkip);
			values.add(map);
		}

		return values;
	}

	protected static void checkError(Element root) throws HttpClientException {
		// Only a direct child of the root counts. Its text becomes the exception message.
		Element errorMessageElement = root.element(GenericParameter.ERROR_MESSAGE.asUrlParameter());
		if (errorMessageElement != null) {
			String errorMsg = errorMessageElement.getText();
			throw new HttpClientException(errorMsg);
		}
	}
	
	private static boolean isRequiredValue(Set<String> requiredValues, String name) {
		// A null set accepts every name.
		boolean required = true;
		if (requiredValues != null) {
			required = requiredValues.contains(name);
		}
		return required;
	}

	public static Document readResponse(String response) throws HttpClientException {
		try {
			// read decodes with this same charset, so every character of the string survives the
			// round trip. The parse error message includes the whole response.
			byte[] bytes = response.getBytes(getCharset());
			InputStream inputStream = new ByteArrayInputStream(bytes);
			Document doc = read(inputStream);
			
			return doc;
			
		} catch (DocumentException e) {
			throw new HttpClientException("Failed to parse XML document: " + response, e);
		}
	}
	
	public static List<Element> selectNodes(Element root, String xpath) {
		// The xpath must select elements only. Other node types cause ClassCastException when the
		// list is iterated as Element.
		@SuppressWarnings("unchecked")
		List<Element> elements = root.selectNodes(xpath);
		return elements;
	}
	
	public static Node selectSingleNode(Element root, String xpath) {
		Node node = root.selectSingleNode(xpath);
		return node;
	}

	private static Charset getCharset() {
		return Charset.forName(StringUtils.UTF8_CHARSET_NAME);
	}
}

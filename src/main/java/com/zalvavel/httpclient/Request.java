/*
 * Describes one call: its type, an optional item ID, a parameter list, an optional body, raw
 * string parameters and an encoding. HttpClient reads these fields to build the URL, append the
 * raw parameters and encode the credentials. It also uses them to choose a body content type from
 * the item ID and to write the body.
 */
package com.zalvavel.httpclient;

import com.zalvavel.httpclient.utils.DataObject;
import com.zalvavel.httpclient.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Request extends DataObject {

	private RequestType _requestType;
	private String _itemId;
	/**
	 * Stored as given, not copied, so later changes the caller makes to the list show in this
	 * request.
	 */
	private List<ParameterValue> _parameters;
	/**
	 * When non-null, HttpClient writes these bytes as the request body; toString leaves them out.
	 */
	private byte[] _content;
	/**
	 * Appended verbatim to the built URL when not empty.
	 */
	private String _stringParameters;
	/**
	 * Used to encode the credentials in the URL; null until setEncoding is called.
	 */
	private String _encoding;

	public Request(RequestType requestType, String itemId, List<ParameterValue> parameters) {
		if (requestType == null) {
			// The type is mandatory because it decides whether an item ID is needed.
			throw new IllegalArgumentException("Cannot create request without request type.");
		}
		_requestType = requestType;
		// An item ID must be present when the type requires one. A type that takes none still keeps
		// an ID that is given, such as the visibility of a schedule list.
		if (requestType.isItemRequired()) {
			if (StringUtils.isEmpty(itemId)) {
				throw new IllegalArgumentException("Cannot create request of type " + requestType + " without item ID.");
			}
			_itemId = itemId;
		} else if (!StringUtils.isEmpty(itemId)) {
			_itemId = itemId;
		}
		_parameters = parameters;
	}

	public Request(RequestType requestType, List<ParameterValue> parameters) {
		this(requestType, null, parameters);
	}

	/**
	 * Raw parameters can only be set through this constructor, and it passes no item ID. It
	 * therefore throws for any type that requires an item ID.
	 */
	public Request(RequestType requestType, List<ParameterValue> parameters, String stringParameters) {
		this(requestType, null, parameters);
		_stringParameters = stringParameters;
	}

	public RequestType getRequestType() {
		return _requestType;
	}

	public String getItemId() {
		return _itemId;
	}

	public List<ParameterValue> getParameters() {
		return _parameters;
	}

	public byte[] getContent() {
		return _content;
	}

	public void setContent(byte[] content) {
		_content = content;
	}

	public String getStringParameters() {
		return _stringParameters;
	}

	public String getEncoding() {
		return _encoding;
	}

	public void setEncoding(String encoding) {
		this._encoding = encoding;
	}

	@Override
	public String toString() {
		ReflectionToStringBuilder reflectionToStringBuilder = new RequestReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
		String result = reflectionToStringBuilder.toString();
		return result;
	}

	private static class RequestReflectionToStringBuilder extends ReflectionToStringBuilder {

		public RequestReflectionToStringBuilder(Object object, ToStringStyle style) {
			super(object, style);
		}

		@Override
		protected boolean accept(Field field) {
			return super.accept(field) && !field.getName().equals("_content");
		}
	}
}

/*
 * Assembles a request URL in one growing buffer. The caller gives the base address, then
 * addRequest appends path, item id, question mark, operation pair and the request's parameters.
 * addCredentials and addParameter add further pairs, each led by an ampersand, so addRequest must
 * come first for them to follow the question mark. Each add method returns the buffer length so
 * far.
 */
package com.zalvavel.httpclient;

import com.zalvavel.httpclient.utils.StringUtils;
import com.zalvavel.httpclient.utils.UrlUtils;

public class RequestUrlBuilder {

    private static final String PARAM_SEP = "&";

    private static final String NAME_VALUE_SEP = "=";

    private StringBuilder _url = new StringBuilder(128);

    /**
     * The path is appended straight after the address, so the address needs its own trailing
     * slash.
     */
    public RequestUrlBuilder(CharSequence address) {
        _url.append(address);
    }

    public int addRequest(Request request) throws HttpClientException {
        RequestType requestType = request.getRequestType();

        // add REST part of the request.
        String pathUrl = requestType.getUrl();
        _url.append(pathUrl);
        String itemId = request.getItemId();
        if (!StringUtils.isEmpty(itemId)) {
            _url.append("/");
            _url.append(itemId);
        }

        _url.append("?");

        // add operation parameter
        addNameValuePair(GenericParameter.OPERATION.asUrlParameter(),
                requestType.getOperation(), request.getEncoding());

        // add other parameters
        for (ParameterValue parameter : request.getParameters()) {
            addParameter(parameter, request.getEncoding());
        }

        return _url.length();
    }

    /**
     * Sends only one form: the offline token if non-null, else the access token if non-null, else
     * user and password.
     */
    public int addCredentials(Credentials credentials, String encoding)
            throws HttpClientException {

        if (credentials.getOfflineToken() != null) {
            addParameter(GenericParameter.SECURITY_TOKEN, credentials.getOfflineToken(), encoding);
        }
        else if (credentials.getAccessToken() != null) {
            addParameter(GenericParameter.ACCESS_TOKEN, credentials.getAccessToken(), encoding);
        }
        else {
            addParameter(GenericParameter.USER, credentials.getUser(), encoding);
            addParameter(GenericParameter.PASSWORD, credentials.getPassword(), encoding);
        }

        return _url.length();
    }

    public int addParameter(ParameterValue parameterValue, String encoding)
            throws HttpClientException {
        return addParameter(parameterValue.getParameter(), parameterValue.getValue(), encoding);
    }

    public int addParameter(IParameter param, Object value, String encoding)
            throws HttpClientException {
        return addParameter(param.asUrlParameter(), value, encoding);
    }

    public int addParameter(String name, Object value, String encoding)
            throws HttpClientException {
        _url.append(PARAM_SEP);
        addNameValuePair(name, value, encoding);

        return _url.length();
    }

    /**
     * Only the value is encoded, via UrlUtils with the given encoding. A null value throws after
     * the name and equals sign are already in the buffer.
     */
    private void addNameValuePair(String name, Object value, String encoding)
            throws HttpClientException {
        _url.append(name);
        _url.append(NAME_VALUE_SEP);

        if (value != null) {
            String encodedValue = UrlUtils.encode(value.toString(), encoding);
            _url.append(encodedValue);
        }
        else {
            throw new HttpClientException("Request parameter is null");
        }
    }

    public int getLength() {
        return _url.length();
    }

    public String getUrl() {
        return _url.toString();
    }

    /**
     * Strips the password pair for display: for a?o=v&P=s&q=1, with P the password parameter name,
     * it returns a?o=v&q=1.
     */
    public static String getURLForPrinting( String url ) {

        String urlForPrint = url;

        int passwordStartIndex = url.indexOf( PARAM_SEP + GenericParameter.PASSWORD.asUrlParameter() + NAME_VALUE_SEP);

        if( passwordStartIndex != -1 ){
            // Searching from one past the start skips the pair's own ampersand; with no later
            // ampersand, indexOf gives -1 and the else branch cuts to the end.
            int passwordEndIndex = url.indexOf( PARAM_SEP , passwordStartIndex+1);

            String passwordStr;
            if( passwordEndIndex > passwordStartIndex ) {
                passwordStr = url.substring(passwordStartIndex, passwordEndIndex);
            } else {
                passwordStr = url.substring(passwordStartIndex);
            }

            // replace removes every copy of that exact segment from the URL.
            urlForPrint = url.replace( passwordStr, "");

        }

        return urlForPrint;

    }
}

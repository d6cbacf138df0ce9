/*
 * Supplies one fixed user and password whenever Java networking requests authentication, as
 * installed by HttpClient.setProxyCredentials. The password is converted to a char array on each
 * call.
 */
package com.zalvavel.httpclient;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class HttpClientAuthenticator extends Authenticator {

	private String _user;
	private String _password;

	public HttpClientAuthenticator(String user, String password) {
		_user = user;
		_password = password;
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(_user, _password.toCharArray());
	}
}

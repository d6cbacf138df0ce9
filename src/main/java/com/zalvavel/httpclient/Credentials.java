/*
 * Holds a user and the secret that authenticates requests, which is a password, an offline token
 * or an access token. Both constructors reject an empty user and require a secret.
 * RequestUrlBuilder.addCredentials reads the getters to choose which form goes into the URL.
 */
package com.zalvavel.httpclient;

import com.zalvavel.httpclient.utils.DataObject;
import com.zalvavel.httpclient.utils.StringUtils;

public class Credentials extends DataObject {

    private String _user;

    private String _password;


    private String _offlineToken;

    private String _accessToken;

    /**
     * Pass null rather than an empty string for unused tokens, since addCredentials sends
     * whichever token is non-null ahead of the password.
     */
    public Credentials(String user, String password, String offlineToken , String accessToken ) {
        if (StringUtils.isEmpty(user)) {
            throw new IllegalArgumentException("Invalid credentials.");
        }

        if ( StringUtils.isEmpty(offlineToken) && StringUtils.isEmpty(password) && StringUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("Invalid credentials.");
        }

        _user = user;
        _password = password;
        _offlineToken = offlineToken;
        _accessToken = accessToken;
    }

    /**
     * Both tokens stay null here, so addCredentials falls through to sending user and password.
     */
    public Credentials(String user, String password) {
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Invalid credentials.");
        }


        _user = user;
        _password = password;
    }

    public String getUser() {
        return _user;
    }

    public String getPassword() {
        return _password;
    }

    public String getOfflineToken () {
        return _offlineToken;
    }
    public String getAccessToken () {
        return _accessToken;
    }

}

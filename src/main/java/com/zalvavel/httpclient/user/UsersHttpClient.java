package com.zalvavel.httpclient.user;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.Request;
import com.zalvavel.httpclient.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Administrative functionality to manage users in the repository.
 */
public class UsersHttpClient extends HttpClient
{
    /**
     * Selects one element per user in a list response. Each element becomes one UserResult.
     */
    private static final String USERS_XPATH = "/response/users/user";

    /**
     * Constructs a new client using the specified credentials.
     *
     * @param address     the address of the cloud to access
     * @param credentials the credentials to use throughout this instance
     */
    public UsersHttpClient(String address, Credentials credentials)
    {

        super(address, credentials);

    }

    /**
     * Retrieve the information of a given user.
     *
     * @param userId the id of the user
     * @return the response included relevant user data
     */
    public UserResult userInfo(String userId) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();
        // The user id goes in the request's positional slot, not in the parameter list.
        Request request = new Request(RequestType.USER_INFO, userId, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

    /**
     * Retrieve a list of users.
     *
     * @param inputParameters additional request parameters
     * @return the response included all matching data, or null if there was none
     */
    public List<UserResult> listUsers(List<ParameterValue> inputParameters) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();

        // A null list adds nothing, so only the base parameters are sent.
        if (inputParameters != null)
        {
            parameters.addAll(inputParameters);
        }

        Request request = new Request(RequestType.LIST_USERS, parameters);

        List<Map<String, String>> responseValues = sendListMapValuesRequest(request, USERS_XPATH, null);

        // If no values come back, this returns null, not an empty list, so callers must check for
        // null. An empty list yields an empty result.
        if (responseValues == null)
        {
            return null;
        }

        // Sized to the response and filled in response order.
        List<UserResult> userResultList = new ArrayList<UserResult>(responseValues.size());

        for (Map<String, String> userMap : responseValues)
        {
            UserResult userResult = new UserResult(userMap);
            userResultList.add(userResult);
        }

        return userResultList;
    }

    public UserResult deleteUser(String userId) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();
        Request request = new Request(RequestType.DELETE_USER, userId, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

    /**
     * Create a Perfecto account
     *
     * @param username         the user name
     * @param password         the user password
     * @param unlimitedAccount set account settings unlimited
     */
    public UserResult createUser(String username, String password, boolean unlimitedAccount, List<ParameterValue> inputParameters) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();

        // The fixed parameters come first. Caller parameters are appended after them, so one with
        // the same name is sent in addition, not in place.
        addParameter(parameters, "username", username);
        addParameter(parameters, "userPassword", password);
        // Sent as the text "true" or "false".
        addParameter(parameters, "account.unlimited", Boolean.toString(unlimitedAccount));

        if (inputParameters != null)
        {
            parameters.addAll(inputParameters);
        }

        Request request = new Request(RequestType.CREATE_USER, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

    public UserResult updateUser(String userId, List<ParameterValue> inputParameters) throws HttpClientException
    {
        List<ParameterValue> parameters = initParameters();

        // With null, only the base parameters are sent, with nothing to update.
        if (inputParameters != null)
        {
            parameters.addAll(inputParameters);
        }

        Request request = new Request(RequestType.UPDATE_USER, userId, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

    public UserResult addRoles(String userId, String roles) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();

        // All roles are sent as one string value under the ROLES parameter name.
        addParameter(parameters, UserParameter.ROLES, roles);

        Request request = new Request(RequestType.ADD_ROLES, userId, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

    public UserResult removeRoles(String userId, String roles) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();

        addParameter(parameters, UserParameter.ROLES, roles);

        // Same shape as addRoles. Only the request type differs.
        Request request = new Request(RequestType.REMOVE_ROLES, userId, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

    public UserResult activate(String userId) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();

        // The request type alone selects the action. Only the base parameters are sent.
        Request request = new Request(RequestType.ACTIVATE_USER, userId, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

    public UserResult deactivate(String userId) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();

        // The request type alone selects the action. Only the base parameters are sent.
        Request request = new Request(RequestType.DEACTIVATE_USER, userId, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

    /**
     * Change a user's password on the repository.
     *
     * @param userId   name of the user whose password will be changed
     * @param password the target password
     */
    public UserResult changePassword(String userId, String password, boolean asAdmin) throws HttpClientException
    {

        List<ParameterValue> parameters = initParameters();
        // The admin flag is added before the password. Both are sent alongside the user id, which
        // goes in the positional slot.
        asAdmin(asAdmin, parameters);
        addParameter(parameters, "userPassword", password);

        Request request = new Request(RequestType.CHANGE_PASSWORD, userId, parameters);

        Map<String, String> responseValues = sendValuesRequest(request, null);
        return new UserResult(responseValues);
    }

}

package com.zalvavel.httpclient.group;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.Request;
import com.zalvavel.httpclient.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Perfecto Mobile's group HTTP client
 */
public class GroupsHttpClient extends HttpClient {

	/**
	 * A relative path, unlike the absolute paths the repository and reservation clients use.
	 */
	private static final String GROUPS_XPATH = "groups/group";
	
	/**
	 * Null means the inherited level count applies; see getNLevelsToSkipInResult.
	 */
	private Integer _nLevelsToSkipInResult;
	
	/**
     * creates a new groups HTTP client
     * 
     * @param address					base URL of the cloud
     * @param credentials				credentials for the cloud
     */
	public GroupsHttpClient(String address, Credentials credentials)
	{
		super(address, credentials);
	}

    /**
     * Returns information about a group
     * 
     * @param groupId   ID of the group
     * @return
     * @throws HttpClientException
     */
	public GroupResult groupInfo(String groupId) throws HttpClientException {

		// Base parameters come first, and no group-specific parameter is added.
		final List<ParameterValue> parameters = initParameters();
		
		final Request request = new Request(RequestType.GROUP_INFO, groupId, parameters);
		
		final Map<String, String> responseValues = sendValuesRequest(request, null);
		
		final GroupResult groupResult = new GroupResult(responseValues);
		
		return groupResult;
	}

    /**
     * Get list of groups.
     * 
     * @param inputParameters
     * @return
     * @throws HttpClientException
     */
	public List<GroupResult> listGroups(List<ParameterValue> inputParameters) throws HttpClientException {

		final List<ParameterValue> parameters = initParameters();
	
		// With null input, only the base parameters are sent.
		if (inputParameters != null)	{
			parameters.addAll(inputParameters);
		}

		
		final Request request = new Request(RequestType.LIST_GROUPS, parameters);
		
		final List<Map<String, String>> responseValues = sendListMapValuesRequest(request, GROUPS_XPATH, null);

		// A null response list is passed on as null, not as an empty list, so callers must check
		// for it.
		if (responseValues == null)	{
			return null;
		}
		
		// One result per returned group map, in the order received.
		final List<GroupResult> groupsResultList = new ArrayList<GroupResult>(responseValues.size());
		
		for (Map<String, String> groupMap : responseValues)	{
			
			final GroupResult groupResult = new GroupResult(groupMap);
			groupsResultList.add(groupResult);
			
		}
		
		return groupsResultList;
	}

	@Override
	protected int getNLevelsToSkipInResult() {
		// Any non-null value overrides the inherited count, including zero or a negative number.
		return _nLevelsToSkipInResult == null ? super.getNLevelsToSkipInResult() : _nLevelsToSkipInResult.intValue();
	}
	
	/**
	 * Passing null restores the inherited default.
	 */
	public void setNLevelsToSkipInResult(Integer nLevelsToSkipInResult) {
		_nLevelsToSkipInResult = nLevelsToSkipInResult;
	}

    /**
     * Delete a group.
     * 
     * @param groupsId
     * @return
     * @throws HttpClientException
     */
	public GroupResult deleteGroup(String groupsId) throws HttpClientException {
		// Same as passing null extra parameters.
		return deleteGroup(groupsId, null);
	}
	
    /**
     * Delete a group.
     * 
     * @param groupsId
     * @return
     * @throws HttpClientException
     */
	public GroupResult deleteGroup(String groupsId,
			List<ParameterValue> inputParameters) throws HttpClientException {

		final List<ParameterValue> parameters = initParameters();
		
		if (inputParameters != null) {
			parameters.addAll(inputParameters);
		}
		
		// The group ID is passed as given, with no trimming or space escaping.
		final Request request = new Request(RequestType.DELETE_GROUP, groupsId,
				parameters);

		final Map<String, String> responseValues = sendValuesRequest(request,
				null);

		final GroupResult result = new GroupResult(responseValues);

		return result;

	}

    /**
     * creates a group
     * 
     * @param label             label of the new group
     * @param description       description of the new group
     * @return
     * @throws HttpClientException
     */
	public GroupResult createGroup(String label, String description) throws HttpClientException {
		
		final List<ParameterValue> parameters = initParameters();
		
		// The label is always added, even when null or empty. The description is added only when
		// it is neither null nor empty.
		addParameter(parameters, "label", label);
		
		if (StringUtils.isNotEmpty(description))	{
			addParameter(parameters, "description", description);
		}
		
		final Request request = new Request(RequestType.CREATE_GROUP, parameters);
		
		final Map<String, String> responseValues = sendValuesRequest(request, null);
		
		final GroupResult result = new GroupResult(responseValues);
		
		return result;
		
	}

    /**
     * updates group
     * 
     * @param groupsId
     * @return
     * @throws HttpClientException
     */
	public GroupResult updateGroup(String groupsId, List<ParameterValue> inputParameters) throws HttpClientException {

		final List<ParameterValue> parameters = initParameters();
		
		if (inputParameters != null) {
			parameters.addAll(inputParameters);
		}
		
		final Request request = new Request(RequestType.UPDATE_GROUP, groupsId,
				parameters);

		final Map<String, String> responseValues = sendValuesRequest(request,
				null);

		final GroupResult result = new GroupResult(responseValues);

		return result;

	}
	
}

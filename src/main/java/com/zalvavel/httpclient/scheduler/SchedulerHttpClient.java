package com.zalvavel.httpclient.scheduler;

import com.zalvavel.httpclient.Credentials;
import com.zalvavel.httpclient.HttpClient;
import com.zalvavel.httpclient.HttpClientException;
import com.zalvavel.httpclient.ParameterValue;
import com.zalvavel.httpclient.Request;
import com.zalvavel.httpclient.RequestType;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A class that represents a HTTP connection for schedule operations.
 */
public class SchedulerHttpClient extends HttpClient {

    /**
     * Depth passed to the base class through getNLevelsToSkipInResult. It is 2 by default and
     * becomes 1 only while listSchedules or the one-argument deleteSchedule is running.
     */
    private int _NLevelsToSkipInResult;

    /**
     * Constructs a new client using the specified credentials.
     *
     * @param address     the address of the cloud to access
     * @param credentials the credentials to use throughout this instance
     */
    public SchedulerHttpClient(String address, Credentials credentials) {
        super(address, credentials);
        _NLevelsToSkipInResult = 2;

    }

    /**
     * This command returns information for a given schedule.
     *
     * @param scheduleKey the schedule with relevant info
     * @param asAdmin     whether to run the request as admin
     */
    public SchedulerResult scheduleInfo(String scheduleKey, boolean asAdmin) throws HttpClientException {
        // The admin flag is added to the base parameters before the request is built. The schedule
        // key goes in the request's positional slot, not in the parameter list.
        List<ParameterValue> parameters = initParameters();
        asAdmin(asAdmin, parameters);

        Request request = new Request(RequestType.SCHEDULE_INFO, scheduleKey, parameters);
        Map<String, String> responseValues = sendValuesRequest(request, null);
        SchedulerResult result = new SchedulerResult(responseValues);

        return result;
    }

    /**
     * This command lists the schedules matching the given visibility and parameters.
     */
    public List<SchedulerResult> listSchedules(String visibility, List<ParameterValue> inputParameters, boolean asAdmin) throws HttpClientException {
        // Switched to 1 for this call only. The finally block restores 2 even if the request
        // throws, so later calls on this client are not affected.
        _NLevelsToSkipInResult = 1;
        try {
            List<ParameterValue> parameters = initParameters();
            if (inputParameters != null) {
                parameters.addAll(inputParameters);
            }
            asAdmin(asAdmin, parameters);

            Request request = new Request(RequestType.LIST_SCHEDULES, visibility, parameters);
            // Each element matched by the XPath becomes one map, and each map becomes one
            // SchedulerResult.
            List<Map<String, String>> responseValues = sendListMapValuesRequest(request, "/response/schedules/schedule", null);
            List<SchedulerResult> result = toSchedulerResultList(responseValues);
            return result;
        } finally {
            _NLevelsToSkipInResult = 2;
        }
    }

    /**
     * Wraps each map in order, so the returned list keeps the order of the response.
     */
    private List<SchedulerResult> toSchedulerResultList(List<Map<String, String>> responseValues) {
        List<SchedulerResult> resultList = new LinkedList<SchedulerResult>();
        for (Map<String, String> currScheduleInfo : responseValues) {
            resultList.add(new SchedulerResult(currScheduleInfo));
        }
        return resultList;
    }

    /**
     * This command enables you to create a scheduled execution.
     */
    public SchedulerResult createSchedule(String scheduleKey, String recurrence, String scriptKey, List<ParameterValue> inputParameters) throws HttpClientException {
        List<ParameterValue> parameters = initParameters();
        // The three fixed parameters come first. Caller parameters are appended after them, so one
        // with the same name is sent in addition, not in place.
        addParameter(parameters, "scheduleKey", scheduleKey);
        addParameter(parameters, "recurrence", recurrence);
        addParameter(parameters, "scriptKey", scriptKey);
        if (inputParameters != null) {
            parameters.addAll(inputParameters);
        }

        Request request = new Request(RequestType.CREATE_SCHEDULE, parameters);
        Map<String, String> responseValues = sendValuesRequest(request, null);
        SchedulerResult result = new SchedulerResult(responseValues);

        return result;
    }

    /**
     * This command enables you to delete a schedule by specifying its unique key.
     */
    public SchedulerResult deleteSchedule(String scheduleKey) throws HttpClientException {
        // This overload reads the response one level shallower than the two-argument overload,
        // which runs with the default of 2. The finally block restores the default on success or
        // failure.
        this._NLevelsToSkipInResult = 1;
        try {
            SchedulerResult deleteResult = deleteSchedule(scheduleKey, null);
            return deleteResult;
        } finally {
            this._NLevelsToSkipInResult = 2;
        }
    }

    /**
     * This command enables you to delete a schedule by specifying its unique key.
     */
    public SchedulerResult deleteSchedule(String scheduleKey, List<ParameterValue> inputParameters) throws HttpClientException {
        List<ParameterValue> parameters = initParameters();

        // A null list adds nothing, so only the base parameters are sent.
        if (inputParameters != null) {
            parameters.addAll(inputParameters);
        }

        Request request = new Request(RequestType.DELETE_SCHEDULE, scheduleKey, parameters);
        Map<String, String> responseValues = sendValuesRequest(request, null);
        SchedulerResult result = new SchedulerResult(responseValues);

        return result;
    }

    /**
     * Same as the two-argument overload with no extra parameters.
     */
    public SchedulerResult updateSchedule(String scheduleKey) throws HttpClientException {
        return updateSchedule(scheduleKey, null);
    }

    /**
     * This command enables you to update a schedule by specifying its unique key and updated parameters.
     */
    public SchedulerResult updateSchedule(String scheduleKey, List<ParameterValue> inputParameters) throws HttpClientException {
        List<ParameterValue> parameters = initParameters();

        if (inputParameters != null) {
            parameters.addAll(inputParameters);
        }

        Request request = new Request(RequestType.UPDATE_SCHEDULE, scheduleKey, parameters);
        Map<String, String> responseValues = sendValuesRequest(request, null);
        SchedulerResult result = new SchedulerResult(responseValues);

        return result;
    }

    /**
     * Read by the base class when it parses a response, so the value depends on which call is
     * running.
     */
    @Override
    protected int getNLevelsToSkipInResult() {
        return _NLevelsToSkipInResult;
    }

}

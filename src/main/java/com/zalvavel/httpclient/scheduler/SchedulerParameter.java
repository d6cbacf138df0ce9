/*
 * Lists the fields a schedule result can be read by, and turns each constant's upper-case,
 * underscore-separated name into a URL parameter through StringUtils.toCamelCase.
 */
package com.zalvavel.httpclient.scheduler;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum SchedulerParameter implements IParameter {

    STATUS,
    SCRIPT_KEY,
    KEY,
    LAST_RUN_KEY,
    LAST_RUN_STATUS,
    DESCRIPTION,
    SCRIPT_PARAMS,
    OWNER,
    REPEAT_COUNT,
    START_TIME,
    END_TIME,
    RECURRENCE_KEY,
    RECURRENCE_VALUE,
    RECURRENCE_TYPE,
    RECURRENCE_REPEAT_COUNT,
    RECURRENCE_START_TIME_FORMATTED,
    RECURRENCE_START_TIME_MILLIS,
    CREATION_TIME_FORMATTED,
    CREATION_TIME_MILLIS,
    LAST_RUN_TIME_FORMATTED,
    LAST_RUN_TIME_MILLIS,
    NEXT_RUN_TIME_FORMATTED,
    NEXT_RUN_TIME_MILLIS,
    PRODUCT_VERSION,
    MODEL_VERSION,
    ERROR_MESSAGE;

    @Override
    public String asUrlParameter() {
        // The string is worked out again on every call, with underscore as the word delimiter.
        return StringUtils.toCamelCase(this.name(), "_");
    }

}

/*
 * Maps each user field to a URL parameter string, either fixed at construction or derived from the
 * constant name and then cached.
 */
package com.zalvavel.httpclient.user;

import com.zalvavel.httpclient.IParameter;
import com.zalvavel.httpclient.utils.StringUtils;

public enum UserParameter implements IParameter {

    USER_ID,
    FIRST_NAME,
    LAST_NAME,
    ROLES,
    GROUPS,
    GROUP_ID("groups.group.id"),
    LOCATION,
    COMPANY_NAME,
    EMAIL,
    PHONE_NUMBER,
    PHONE_NUMBER_EXT,
    MOBILE_PHONE_NUMBER,
    JOB_TITLE,
    ADDRESS,
    CITY,
    COUNTRY,
    COUNTRY_CODE,
    STATE,
    STATE_CODE,
    ZIP_CODE,
    WEBSITE,
    BIRTH_DATE,
    GENDER,
    STATUS,
    PROMOTION_CODE,
    AUTHENTICATION,
    LAST_LOGIN;

    /**
     * Null for constants built without a string until asUrlParameter first stores the derived
     * value.
     */
    private String _urlParam = null;

    private UserParameter() {

    }

    private UserParameter(String urlParam) {
        this._urlParam = urlParam;
    }

    @Override
    public String asUrlParameter() {
        if (_urlParam != null) {
            return _urlParam;
        }

        // Double underscores would become dots, but no constant here contains one.
        String name = this.name().replace("__", ".");
        this._urlParam = StringUtils.toCamelCase(name, "_");
        return this._urlParam;
    }

}

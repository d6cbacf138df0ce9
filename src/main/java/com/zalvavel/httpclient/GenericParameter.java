/*
 * Names the generic request parameters; asUrlParameter derives each URL name from the constant
 * name through StringUtils.toCamelCase, splitting on underscores.
 */
package com.zalvavel.httpclient;

import com.zalvavel.httpclient.utils.StringUtils;

public enum GenericParameter implements IParameter {

    USER,
    PASSWORD,
    SECURITY_TOKEN,
    ACCESS_TOKEN,
    OPERATION,
    RESPONSE_FORMAT,
    ERROR_MESSAGE,
    FORMAT,
    ADMIN,
    STATUS;

    @Override
    public String asUrlParameter() {
        return StringUtils.toCamelCase(name(), "_");
    }
}

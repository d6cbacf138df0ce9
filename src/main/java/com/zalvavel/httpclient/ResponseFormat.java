/*
 * Lists reply formats; asUrlParameter lowercases the constant name, so JSON gives "json".
 */
package com.zalvavel.httpclient;

public enum ResponseFormat {

    JSON,
    XML,
    URL,
    ;
    
    public String asUrlParameter() {
        return name().toLowerCase();
    }
}

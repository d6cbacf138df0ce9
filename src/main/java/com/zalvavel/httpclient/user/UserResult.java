package com.zalvavel.httpclient.user;

import com.zalvavel.httpclient.AbstractResult;

import java.util.Map;

/**
 * Passes the user response map to AbstractResult with its keys unchanged.
 */
public class UserResult extends AbstractResult<UserParameter>
{

    protected UserResult(Map<String, String> responseValues)
    {
            
        super(responseValues);
    }
}

/*
 * Rewrites a raw schedule response map into one keyed by shorter camel-case strings, then hands it
 * to AbstractResult.
 */
package com.zalvavel.httpclient.scheduler;

import com.zalvavel.httpclient.AbstractResult;
import com.zalvavel.httpclient.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class SchedulerResult extends AbstractResult<SchedulerParameter> {

    protected SchedulerResult(Map<String, String> responseValues) {
        super(toSchedulerResult(responseValues));
    }

    private static Map<String, String> toSchedulerResult(Map<String, String> result) {
        String key;
        Map<String, String> responseValuesWithShortKeys = new HashMap<String, String>();
        for (Iterator<String> iterator = result.keySet().iterator(); iterator.hasNext(); ) {
            key = iterator.next();
            if (key != null) {
                // Each unescaped dot in the pattern matches any character; for example,
                // schedule.properties.status becomes schedule.status.
                String newKey = key.replaceAll(".properties|.property", "");
                // Splits on dots, so schedule.status turns into schedule followed by capitalized
                // status; if two raw keys shorten to the same string, the one iterated later
                // overwrites the earlier.
                responseValuesWithShortKeys.put(toCamelCase(newKey, "."), result.get(key));
            }
            else {
                System.out.println("WTF");
            }

        }
        return responseValuesWithShortKeys;
    }

    /**
     * StringTokenizer drops empty tokens, so leading, trailing or doubled delimiters vanish; the
     * first token keeps its case and each later one goes through StringUtils.capitalize.
     */
    private static String toCamelCase(String name, String delimeter) {
        final StringTokenizer tokenizer = new StringTokenizer(name, delimeter);
        final StringBuilder builder = new StringBuilder(name.length());

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            if (builder.length() > 0) {
                token = StringUtils.capitalize(token);
            }

            builder.append(token);
        }

        return builder.toString();
    }
}

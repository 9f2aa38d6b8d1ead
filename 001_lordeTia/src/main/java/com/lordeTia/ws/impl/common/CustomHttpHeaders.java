package com.lordeTia.ws.impl.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for storing custom http headers that are passed to Spring's HttpHeaders and other objects that work with
 * http headers.
 */
public abstract class CustomHttpHeaders {

    /**
     * A match is a run of escaped pairs (backslash plus any character) or characters other than
     * backslash and comma, so "\," stays inside one chunk. Empty matches also occur between
     * chunks.
     */
    private static final Pattern REGEX = Pattern.compile("(?:\\\\.|[^\\\\,]++)*");
    private LinkedHashMap<String, List<String>> map;

    /**
     * Specifies where to look for custom header. Expects an array of headers in key=value format.
     * Example: headerName1=value1,headerName2=anotherValue
     * If there are more of the same header, they have to be repeated like this
     * headerName1=value1,headerName2=anotherValue,headerName1=thirdValue,headerName1=value2
     *
     * In addition to that, if you need to include coma (,) in a value then you need to escape them
     * like this headerName1=value,with,coms -> headerName1=value\,with\,coms
     * Backslash is not allowed in values!
     */
    protected abstract String getCustomHeadersAsString();

    /**
     * Parses the given input string into a LinkedHashMap.
     * The expected format of the input string is:
     * &lt;key1&gt;=&lt;value1&gt;,&lt;key2&gt;=&lt;value2&gt;,...
     * For example:
     * {@code
     * Connection=keep-alive, \
     * User-Agent=\"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36\"
     * }
     *
     * @return {@link LinkedHashMap} representing the custom http headers in key-value format
     */
    public Map<String, List<String>> asMap() {
        // Parsed once and kept; later changes to the source string are not seen.
        if (this.map != null) return this.map;

        String customHeaders = getCustomHeadersAsString();
        List<String> matchList = new ArrayList<>();
        LinkedHashMap<String, List<String>> newMap = new LinkedHashMap<>();

        if (customHeaders == null || customHeaders.isEmpty()) {
            this.map = newMap;
            return newMap;
        }

        Matcher regexMatcher = REGEX.matcher(customHeaders);

        while (regexMatcher.find()) {
            matchList.add(regexMatcher.group());
        }

        for (String chunk : matchList) {
            // Skips the empty matches the pattern yields at commas and at the end.
            if (chunk == null || "".equals(chunk)) continue;

            // Split at the first "=" only, so values may contain "=". Chunks without "=" are
            // dropped. Keys are not trimmed, so "a=1, b=2" yields key " b".
            String[] keyVal = chunk.split("=", 2);

            if (keyVal.length != 2) continue;

            // Repeated names keep first-seen order and collect values in order: "a=1,b=2,a=3"
            // gives {a=[1,3], b=[2]}.
            newMap.putIfAbsent(keyVal[0], new ArrayList<>(1));
            newMap.get(keyVal[0]).add(keyVal[1] == null ? "" : keyVal[1].replace("\\,", ","));
        }

        this.map = newMap;

        return newMap;
    }

}

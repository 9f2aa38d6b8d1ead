/*
 * Encodes one parameter value for a URL using URLEncoder with UTF-8.
 */
package com.lordeTia.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlEncoder {

    public static String encodeParam(String param) {
        return URLEncoder.encode(param, StandardCharsets.UTF_8);
    }
}

package com.lordeTia.util.servlet;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Cookie helpers.
 */
public final class CookiesUtils {

    private CookiesUtils() {
    }

    /**
     * Whether the request carries a cookie of that name with a non-empty value.
     */
    public static boolean isSet(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return false;
        }
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}

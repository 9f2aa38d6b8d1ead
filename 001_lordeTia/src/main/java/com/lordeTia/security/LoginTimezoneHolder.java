package com.lordeTia.security;

import jakarta.servlet.http.HttpServletRequest;

import java.util.TimeZone;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Time zone of the user logging in, as the login form sends it in the "timezone" parameter. Without
 * a request or the parameter, the server's time zone id is returned.
 */
public final class LoginTimezoneHolder {

    public static final String TIMEZONE_PARAMETER = "timezone";

    private LoginTimezoneHolder() {
    }

    public static String get() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes servletRequestAttributes) {
            HttpServletRequest request = servletRequestAttributes.getRequest();
            String timezone = request.getParameter(TIMEZONE_PARAMETER);
            if (timezone != null && !timezone.isBlank()) {
                return timezone.trim();
            }
        }
        return TimeZone.getDefault().getID();
    }
}

package com.lordeTia.web.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;

/**
 * Role checks on the current request's user (HttpServletRequest.isUserInRole).
 */
public final class RequestUtils {

    private RequestUtils() {
    }

    /**
     * False for an empty collection.
     */
    public static boolean isUserInAnyRole(HttpServletRequest request, Collection<String> roles) {
        return roles.stream().anyMatch(request::isUserInRole);
    }

    /**
     * True for an empty collection.
     */
    public static boolean isUserInAllRoles(HttpServletRequest request, Collection<String> roles) {
        return roles.stream().allMatch(request::isUserInRole);
    }
}

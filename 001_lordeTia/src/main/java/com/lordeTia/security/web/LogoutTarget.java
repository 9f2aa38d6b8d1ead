/*
 * String constants for the logout target: a request parameter name and a relative path carrying
 * showLogoutMessage=true.
 */
package com.lordeTia.security.web;

public class LogoutTarget {
    public static final String TARGET_URL_PARAM = "logoutTargetUrl";
    public static final String TARGET_URL = "/sideDoor?showLogoutMessage=true";
}

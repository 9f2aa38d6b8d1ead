/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.security.policy.spring;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Access to the user of the current security context.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * The details of the current user: the authentication's principal when it is a
     * {@link FrameworkUserDetails}, else its details object when that is one; null otherwise.
     */
    public static FrameworkUserDetails getUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        if (authentication.getPrincipal() instanceof FrameworkUserDetails userDetails) {
            return userDetails;
        }
        if (authentication.getDetails() instanceof FrameworkUserDetails userDetails) {
            return userDetails;
        }
        return null;
    }

    /**
     * True when the current authentication is authenticated and not anonymous.
     */
    public static boolean isUserLoggedIn() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken);
    }
}

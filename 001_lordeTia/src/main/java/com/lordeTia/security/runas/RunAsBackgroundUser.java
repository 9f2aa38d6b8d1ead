/*
 * Swaps the current thread's Spring Security context for one authenticated as the background
 * scheduler user, then puts the earlier context back. init must run before finish: init saves the
 * current context, and finish clears the holder and restores what init saved.
 */
package com.lordeTia.security.runas;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public class RunAsBackgroundUser {

    private SecurityContext contextBackup;

    public void init() {
        contextBackup = SecurityContextHolder.getContext();
        SecurityContextImpl securityContext = new SecurityContextImpl();
        securityContext.setAuthentication(new RunAsBackgroundUserAuthentication());
        SecurityContextHolder.setContext(securityContext);
    }

    /**
     * If init never ran, contextBackup is null, so the holder is only cleared and no earlier
     * context comes back.
     */
    public void finish() {
        SecurityContextHolder.clearContext();
        if (contextBackup != null) {
            SecurityContextHolder.setContext(contextBackup);
        }
    }
}

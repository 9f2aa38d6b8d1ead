/*
 * Records a logout audit event for an authentication whose details carry the user's username and
 * security realm. Anything else is skipped silently.
 */
package com.lordeTia.security.logout;

import com.lordeTia.domain.audit.events.security.auth.LogoutAuditEvent;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.service.audit.AuditService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class LogoutAudit {

    private final AuditService auditService;

    @Autowired
    public LogoutAudit(AuditService auditService) {
        this.auditService = auditService;
    }


    public void auditLogout(Authentication authentication) {
        // A null authentication, or details of another type, produces no event and no error, so
        // such logouts leave no audit record.
        if (authentication != null &&
                authentication.getDetails() instanceof LordeTiaUserDetails) {
            LordeTiaUserDetails lordeTiaUserDetails = (LordeTiaUserDetails) authentication.getDetails();
            String username = lordeTiaUserDetails.getUsername();
            // Both values come from the details object, not from the principal.
            SecurityRealm securityRealm = lordeTiaUserDetails.getSecurityRealm();
            auditService.auditEvent(new LogoutAuditEvent(securityRealm, username));
        }
    }
}

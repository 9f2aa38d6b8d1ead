/*
 * Common parent for audit events about authentication and user identity; it adds no members to
 * AuditEvent.
 */
package com.lordeTia.domain.audit.events.security;

import com.lordeTia.domain.audit.AuditEvent;

public class SecurityAuditEvent extends AuditEvent {
}

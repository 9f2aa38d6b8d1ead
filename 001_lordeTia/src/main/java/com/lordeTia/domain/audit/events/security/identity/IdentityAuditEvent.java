/*
 * Abstract parent for audit events about user accounts; it adds no members of its own.
 */
package com.lordeTia.domain.audit.events.security.identity;

import com.lordeTia.domain.audit.events.security.SecurityAuditEvent;

public abstract class IdentityAuditEvent extends SecurityAuditEvent {
}

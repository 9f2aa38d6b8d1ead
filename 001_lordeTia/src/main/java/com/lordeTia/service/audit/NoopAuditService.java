/*
 * An audit sink that reports itself disabled and ignores every event and cleanup.
 */
package com.lordeTia.service.audit;

import com.lordeTia.domain.audit.AuditEvent;

public class NoopAuditService implements AuditService {

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void auditEvent(AuditEvent auditEvent) {
	}

	@Override
	public void cleanup() {
	}
}

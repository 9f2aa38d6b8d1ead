/*
 * The contract shared by the audit sinks and the dispatcher that fans out to them.
 */
package com.lordeTia.service.audit;

import com.lordeTia.domain.audit.AuditEvent;

public interface AuditService {

	boolean isEnabled();

	void auditEvent(AuditEvent auditEvent);

	void cleanup();

}

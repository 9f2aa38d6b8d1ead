/*
 * Writes each audit event at info level to the logger named SyncResult, using the event's string
 * form. It keeps no records of its own, so its cleanup does nothing.
 */
package com.lordeTia.service.audit;

import com.lordeTia.domain.audit.AuditEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LogAuditService implements AuditService {

	private final Logger logger = LoggerFactory.getLogger("SyncResult");

	public LogAuditService() {
		super();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	@Transactional
	public void auditEvent(AuditEvent auditEvent) {
		this.logger.info("{}", auditEvent);
	}

	@Override
	public void cleanup() {
 
	}
}

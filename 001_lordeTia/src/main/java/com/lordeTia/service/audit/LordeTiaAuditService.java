/*
 * Marked @Primary, so wherever an AuditService is injected, this dispatcher is chosen over the
 * individual sinks. It forwards each call to every sink that AuditServices currently lists. A
 * failure in one sink is logged, which keeps it from stopping the remaining sinks or reaching the
 * caller.
 */
package com.lordeTia.service.audit;

import com.lordeTia.domain.audit.AuditEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class LordeTiaAuditService implements AuditService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final AuditServices auditServices;

	@Autowired
	public LordeTiaAuditService(AuditServices auditServices) {
		this.auditServices = auditServices;
	}

	@Override
	public boolean isEnabled() {
		// Returns true if any listed sink is enabled; with an empty list it returns false.
		for (AuditService auditService : this.auditServices.get()) {
			if (auditService.isEnabled()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void cleanup() {
		for (AuditService auditService : this.auditServices.get()) {
			try {
				auditService.cleanup();
			} catch (Exception e) {
				this.logger.info("Failed to cleanup synchronization audit.", e);
			}
		}
	}

	@Override
	public void auditEvent(AuditEvent auditEvent) {
		// The list is read on each call, so a later setTarget in AuditServices affects subsequent
		// events.
		for (AuditService auditService : this.auditServices.get()) {
			try {
				auditService.auditEvent(auditEvent);
			} catch (Exception e) {
				this.logger.warn("Failed to audit and event.", e);
			}
		}
	}
}

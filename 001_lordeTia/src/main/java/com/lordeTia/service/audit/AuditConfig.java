/*
 * Reads two audit switches from properties through PropertiesAccessor on every call. Each switch
 * falls back to false when its property is not set, so both kinds of sync auditing stay off unless
 * they are configured.
 */
package com.lordeTia.service.audit;

import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.stereotype.Component;

@Component
public class AuditConfig {

	public static final String PROPERTY_AUDIT_SYNC_SUCCESSFUL = "lordeTia.audit.auditSyncSuccess";
	public static final String PROPERTY_AUDIT_SYNC_ERRORS_AND_WARNINGS = "lordeTia.audit.auditSyncErrorsAndWarnings";

	private final PropertiesAccessor propertiesAccessor;

	public AuditConfig(PropertiesAccessor propertiesAccessor) {
		this.propertiesAccessor = propertiesAccessor;
	}

	public boolean isAuditSyncErrorsAndWarningsEnabled() {
		// The third argument is the default used when the property is absent.
		return this.propertiesAccessor.getProperty(PROPERTY_AUDIT_SYNC_ERRORS_AND_WARNINGS, Boolean.class, false);
	}

	public boolean isAuditSyncSuccessful() {
		return this.propertiesAccessor.getProperty(PROPERTY_AUDIT_SYNC_SUCCESSFUL, Boolean.class, false);
	}

}

/*
 * Decides which audit sinks are active and builds the immutable list that the dispatcher iterates.
 * The database sink is chosen by whether the target string contains DATABASE and whether the
 * config database is H2. The log sink is chosen by whether the target string contains SERVER_LOG.
 * The list and both flags are recomputed on every call to setTarget.
 */
package com.lordeTia.service.audit;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.DatabaseType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds the list of active audit sinks from lordeTia.audit.target.
 */
@Component
public class AuditServices {

	@Value("${config.db.type}")
	private String configDbType;

	@Value("${lordeTia.audit.embeddedDbSupportEnabled:false}")
	private boolean auditOnH2Supported;

	private boolean configDbEnabled;
	private boolean serverLogEnabled;

	private String targets = "";

	/**
	 * Starts empty, so get returns no sinks until setTarget runs with a non-null value.
	 */
	private ImmutableList<AuditService> services = ImmutableList.of();

	private final AuditService databaseAuditService;
	private final AuditService logAuditService;

	@Autowired
	public AuditServices(@Qualifier("databaseAuditService") AuditService databaseAuditService, @Qualifier("logAuditService") AuditService logAuditService) {
		this.configDbEnabled = false;
		this.serverLogEnabled = false;

		this.databaseAuditService = databaseAuditService;
		this.logAuditService = logAuditService;
	}

	public boolean isConfigDbEnabled() {
		return this.configDbEnabled;
	}

	public boolean isServerLogEnabled() {
		return this.serverLogEnabled;
	}

	public ImmutableList<AuditService> get() {
		return this.services;
	}

	/**
	 * Re-applies the stored targets string; with the initial empty string neither target matches
	 * and the list stays empty.
	 */
	@Value("${lordeTia.audit.auditSyncErrorsAndWarnings}")
	public void setEnabled() {
		setTarget(this.targets);
	}

	@Value("${lordeTia.audit.target}")
	public void setTarget(String targets) {
		this.targets = targets;
		// A null value keeps the previous flags and list unchanged.
		if (targets == null) {
			return;
		}

		ImmutableList.Builder<AuditService> servicesBuilder = ImmutableList.builderWithExpectedSize(2);

		boolean configDbIsH2 = DatabaseType.H2.matches(this.configDbType);

		// The database sink needs a non-H2 config database, or H2 with embeddedDbSupportEnabled
		// set. For example, targets "DATABASE,SERVER_LOG" on H2 with support off enables only the
		// log sink. The contains check is a substring match.
		this.configDbEnabled = (!configDbIsH2 || this.auditOnH2Supported) && targets.contains("DATABASE");
		this.serverLogEnabled = targets.contains("SERVER_LOG");

		if (this.configDbEnabled) {
			servicesBuilder.add(this.databaseAuditService);
		}

		if (this.serverLogEnabled) {
			servicesBuilder.add(this.logAuditService);
		}

		// When both sinks are active the database sink comes first, so it receives each event
		// before the log sink.
		this.services = servicesBuilder.build();
	}
}

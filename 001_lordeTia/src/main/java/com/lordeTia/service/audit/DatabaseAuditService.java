/*
 * Stores each audit event as an AuditEventLogEntity through the DAO and deletes old entries on
 * cleanup. The retention in days comes from lordeTia.audit.retentionInDays and defaults to 90; a
 * value of zero or less turns cleanup off. The cutoff is the provider's current local date-time,
 * read in the server timezone, minus that many days. It is bound to the named query
 * AuditEventLog_DeleteOlderThan.
 */
package com.lordeTia.service.audit;

import com.lordeTia.dao.audit.AuditEventLogDao;
import com.lordeTia.domain.audit.AuditEvent;
import com.lordeTia.domain.audit.AuditEventLogEntity;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.DateTimeProvider;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.TimezoneUtils;

import jakarta.persistence.Query;

import java.time.ZonedDateTime;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DatabaseAuditService implements AuditService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String PROPERTY_RETENTION_PERIOD = "lordeTia.audit.retentionInDays";

	private final AuditEventLogDao auditEventLogDao;
	private final DateTimeProvider dateTimeProvider;
	private final SncDateHelper sncDateHelper;
	private final PropertiesAccessor propertiesAccessor;

	public DatabaseAuditService(AuditEventLogDao auditEventLogDao, DateTimeProvider dateTimeProvider, SncDateHelper sncDateHelper, PropertiesAccessor propertiesAccessor) {
		this.auditEventLogDao = auditEventLogDao;
		this.dateTimeProvider = dateTimeProvider;
		this.sncDateHelper = sncDateHelper;
		this.propertiesAccessor = propertiesAccessor;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	@Transactional
	public void auditEvent(AuditEvent auditEvent) {
		AuditEventLogEntity auditEventLogEntity = new AuditEventLogEntity();

		auditEventLogEntity.setEvent(auditEvent.getName());
		// The creation time comes from the JVM clock via new Date(), while cleanup measures age
		// from dateTimeProvider.
		auditEventLogEntity.setCreated(new Date());
		auditEventLogEntity.setCreatedBy(auditEvent.getPerformedBy());
		auditEventLogEntity.setData(auditEvent.getData());
		auditEventLogEntity.setCode(auditEvent.getErrorCode());

		this.auditEventLogDao.persist(auditEventLogEntity);
	}

	@Override
	@Transactional
	public void cleanup() {
		int days = this.propertiesAccessor.getProperty(PROPERTY_RETENTION_PERIOD, Integer.class, Integer.valueOf(90));

		// Zero or a negative retention means nothing is deleted, and the method only logs.
		if (days <= 0) {
			this.logger.info("AuditEventLog Cleanup: Not deleting anything. Cleanup is not enabled.");
			return;
		}

		// For example, with the provider at 10:00 on day 100 and 90 days of retention, the cutoff
		// is 10:00 on day 10 in the server timezone.
		ZonedDateTime currentDateTime = ZonedDateTime.of(this.dateTimeProvider.getCurrentLocalDateTime(), TimezoneUtils.getServerTimezone().toZoneId());
		Date dateTimeToKeep = new Date(currentDateTime.minusDays(days).toInstant().toEpochMilli());

		this.logger.info("AuditEventLog Cleanup: Deleting records older than {}", this.sncDateHelper.formatDate(dateTimeToKeep));

		// Which rows are removed relative to the cutoff is decided by the named query bound to the
		// dateTime parameter.
		Query namedQuery = this.auditEventLogDao.getEntityManager().createNamedQuery("AuditEventLog_DeleteOlderThan");
		namedQuery.setParameter("dateTime", dateTimeToKeep);

		// A JPA bulk update needs an active transaction, which the @Transactional on this method
		// supplies.
		int recordsAffected = namedQuery.executeUpdate();

		this.logger.info("AuditEventLog Cleanup: Finished. Deleted records: {}", Integer.valueOf(recordsAffected));
	}
}

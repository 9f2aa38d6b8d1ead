/*
 * JPA entity for one scheduler definition: its type, its load execution type, timing fields and
 * the owning synchronization's id. All subtypes share the "scheduler" table and are told apart by
 * the string column schedulerType. Named queries join from synchronization to find the minimum
 * period of periodic schedulers and counts per definition type, split into incremental-load and
 * full-load schedulers. Two more queries find scheduler ids for a set of synchronization ids.
 * getTypeAndTimingAsString turns the fields into a short English description.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.service.MonthlySchedulerWeekEnum;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "scheduler")
@Inheritance
@TableGenerator(name = "sequenceGenerator_scheduler", table = "SEQUENCE_TABLE_GENERATOR", pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "SCHEDULER", valueColumnName = "SEQ_NEXT_VALUE", initialValue = 1, allocationSize = 10)
@DiscriminatorColumn(discriminatorType = DiscriminatorType.STRING, name = "schedulerType")
@NamedQueries({
		// Both minimum-period queries take the :schedulerDefinitionType parameter and return null
		// when no scheduler matches. The full-load variant leaves out schedulers whose execution
		// type is INCREMENTAL_SYNCHRONIZATION.
		@NamedQuery(name = SchedulerEntity.MIN_INCREMENTAL_LOAD_PERIODIC_INTERVAL,
				            query = "SELECT min(s.incrementalLoadScheduler.period) FROM synchronization s WHERE s.incrementalLoadScheduler.schedulerDefinitionType = :schedulerDefinitionType"),
		@NamedQuery(name = SchedulerEntity.MIN_FULL_LOAD_PERIODIC_INTERVAL,
				            query = "SELECT min(sched.period) FROM synchronization s JOIN s.additionalSchedulers sched WHERE sched.schedulerDefinitionType = :schedulerDefinitionType AND NOT executionType = 'INCREMENTAL_SYNCHRONIZATION'"),
		@NamedQuery(name = SchedulerEntity.INCREMENTAL_LOAD_SCHEDULERS_COUNTS_BY_TYPE,
				            query = "SELECT count(s.incrementalLoadScheduler.id), s.incrementalLoadScheduler.schedulerDefinitionType FROM synchronization s GROUP BY (s.incrementalLoadScheduler.schedulerDefinitionType)"),
		@NamedQuery(name = SchedulerEntity.FULL_LOAD_SCHEDULERS_COUNTS_BY_TYPE,
				            query = "SELECT count(sched.id), sched.schedulerDefinitionType FROM synchronization s INNER JOIN s.additionalSchedulers sched WHERE NOT executionType = 'INCREMENTAL_SYNCHRONIZATION' GROUP BY (sched.schedulerDefinitionType)"),

		@NamedQuery(name = SchedulerEntity.FIND_ADDITIONAL_SCHEDULERS_BY_SYNC_IDS,
				            query = "SELECT s.id FROM SchedulerEntity s WHERE s.syncId IN (:syncIds)"),
		@NamedQuery(name = SchedulerEntity.FIND_INCREMENTAL_SCHEDULERS_BY_SYNC_IDS,
				            query = "SELECT s.id FROM SchedulerEntity s WHERE s.id IN (SELECT sync.incrementalLoadScheduler.id FROM synchronization sync WHERE sync.id IN (:syncIds))"),
})
@BatchSize(size = 200)
public class SchedulerEntity extends CommonEntity {

	public static final String MIN_INCREMENTAL_LOAD_PERIODIC_INTERVAL = "SchedulerEntity.minIncrementalLoadPeriodicInterval";
	public static final String MIN_FULL_LOAD_PERIODIC_INTERVAL = "SchedulerEntity.minFullLoadPeriodicInterval";
	public static final String INCREMENTAL_LOAD_SCHEDULERS_COUNTS_BY_TYPE = "SchedulerEntity.incrementalLoadSchedulersCountsByType";
	public static final String FULL_LOAD_SCHEDULERS_COUNTS_BY_TYPE = "SchedulerEntity.fullSchedulersCountsByType";

	public static final String FIND_ADDITIONAL_SCHEDULERS_BY_SYNC_IDS = "SynchronizationEntity.findAdditionalSchedulersBySyncIds";
	public static final String FIND_INCREMENTAL_SCHEDULERS_BY_SYNC_IDS = "SynchronizationEntity.findIncrementalSchedulersBySyncIds";

	// The value is assigned from the table generator on persist, unless it is set first through
	// setEntityId.
	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_scheduler")
	private Long id;
	@Enumerated(EnumType.STRING)
	@Getter
	@Setter
	private SchedulerDefinitionType schedulerDefinitionType;
	@Getter
	@Setter
	@Enumerated(EnumType.STRING)
	private LoadExecutionType executionType;
	@Getter
	@Setter
	@Temporal(TemporalType.DATE)
	private Date startDate;
	@Getter
	@Setter
	private Integer daysOfWeek;
	@Getter
	@Setter
	private Integer dayOfMonth;
	@Getter
	@Setter
	private Integer dayOfYear;
	@Getter
	@Setter
	private Integer hour;
	@Getter
	@Setter
	private Integer minute;
	@Getter
	@Setter
	private Integer second;
	@Enumerated(EnumType.STRING)
	@Getter
	@Setter
	private MonthlySchedulerRulesEnum monthlyRule;
	@Enumerated(EnumType.STRING)
	@Getter
	@Setter
	private MonthlySchedulerWeekEnum weekOfMonth;
	@Getter
	@Setter
	private Integer dayOfWeek;
	// Reported as minutes in the periodic description.
	@Getter
	@Setter
	private Integer period;
	@Getter
	@Setter
	private String cronExpression;
	@Getter
	@Setter
	private Integer syncFromOffset;
	// This is the writable mapping of sync_id. The association below maps the same column
	// read-only, so setting only synchronizationEntity does not change sync_id.
	@Getter
	@Setter
	@Column(name = "sync_id")
	private Long syncId;
	// Fetched lazily; reading it outside an open persistence context may fail.
	@Getter
	@Setter
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "sync_id", insertable = false, updatable = false)
	private SynchronizationEntity synchronizationEntity;

	@Override
	public Long getId() {
		return id;
	}

	public void setEntityId(Long id) {
		this.id = id;
	}

	/**
	 * Returns a string describing type, execution type and definition
	 */
	public String getTypeAndTimingAsString() {

		// Builds the text as an optional execution label followed by timing for the definition
		// type. For example, DAILY with INCREMENTAL_SYNCHRONIZATION, hour 5 and minute 7 gives
		// "Incremental. Daily. Active since <startDate> UTC, executes at 5:7 UTC."; the minute is
		// not zero-padded.
		StringBuilder sb = new StringBuilder();
		String s;
		if (executionType == null) {
			s = "";
		} else {
			switch (executionType) {
				case INCREMENTAL_SYNCHRONIZATION:
				case INCREMENTAL_BACKUP:
					s = "Incremental";
					break;
				case DIFFERENTIAL_SYNCHRONIZATION:
				case DIFFERENTIAL_BACKUP:
					s = "Differential";
					break;

				case CLEAN_AND_SYNCHRONIZE:
					s = "Clean and sync";
					break;
				case SYNC_FROM:
					s = "Sync from";
					break;
				// Any other execution type gets no label, and the ". " separator is then left out
				// too.
				default:
					s = "";
			}
		}
		String executionTypeStr = s;
		if (!executionTypeStr.isEmpty()) {
			sb.append(executionTypeStr).append(". ");
		}
		// MONTHLY and a null definition type add no timing text, and WEEKLY adds only the start
		// date. Null timing fields are appended as "null".
		if (getSchedulerDefinitionType() == SchedulerDefinitionType.MANUALLY) {
			sb.append("Manually.");
		} else if (getSchedulerDefinitionType() == SchedulerDefinitionType.DAILY) {
			sb.append("Daily. Active since ").append(getStartDate()).append(" UTC,");
			sb.append(" executes at ").append(getHour()).append(":").append(getMinute()).append(" UTC.");
		} else if (getSchedulerDefinitionType() == SchedulerDefinitionType.PERIODICALLY) {
			sb.append("Periodically. Active since ").append(getStartDate()).append(" UTC,");
			sb.append(" every ").append(getPeriod()).append(" minutes.");
		} else if (getSchedulerDefinitionType() == SchedulerDefinitionType.CRON) {
			sb.append("Cron. Active since ").append(getStartDate()).append(" UTC,");
			sb.append(" execution pattern ").append(getCronExpression());
		} else if (getSchedulerDefinitionType() == SchedulerDefinitionType.WEEKLY) {
			sb.append("Weekly. Active since ").append(getStartDate()).append(" UTC.");
		}

		return sb.toString();
	}
}

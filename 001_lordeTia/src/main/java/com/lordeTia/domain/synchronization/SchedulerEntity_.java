/*
 * Static JPA metamodel for SchedulerEntity, giving string constants for its attribute and
 * named-query names plus typed handles for the same attributes and queries, for use in type-safe
 * Criteria and named-query calls. It extends CommonEntity_, so attributes shared with other
 * entities are reached through that class. The persistence provider fills the volatile static
 * handles when the persistence unit starts, so they stay null before then. The string constants
 * can be used at any time.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.service.MonthlySchedulerWeekEnum;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(SchedulerEntity.class)
public abstract class SchedulerEntity_ extends CommonEntity_ {

	/**
	 * Each constant must equal the name of the matching attribute declared below, e.g. ID is "id"
	 * for the id attribute. A mismatch breaks lookups that resolve paths by string name.
	 */
	public static final String ID = "id";
	public static final String SCHEDULER_DEFINITION_TYPE = "schedulerDefinitionType";
	public static final String EXECUTION_TYPE = "executionType";
	public static final String START_DATE = "startDate";
	public static final String DAYS_OF_WEEK = "daysOfWeek";
	public static final String DAY_OF_MONTH = "dayOfMonth";
	public static final String DAY_OF_YEAR = "dayOfYear";
	public static final String HOUR = "hour";
	public static final String MINUTE = "minute";
	public static final String SECOND = "second";
	public static final String MONTHLY_RULE = "monthlyRule";
	public static final String WEEK_OF_MONTH = "weekOfMonth";
	public static final String DAY_OF_WEEK = "dayOfWeek";
	public static final String PERIOD = "period";
	public static final String CRON_EXPRESSION = "cronExpression";
	public static final String SYNC_FROM_OFFSET = "syncFromOffset";
	public static final String SYNC_ID = "syncId";
	public static final String SYNCHRONIZATION_ENTITY = "synchronizationEntity";

	/**
	 * Names of named queries declared under the SchedulerEntity prefix. Each matches the
	 * underscored TypedQueryReference field of the same name below.
	 */
	public static final String QUERY_SCHEDULER_ENTITY_MIN_INCREMENTAL_LOAD_PERIODIC_INTERVAL = "SchedulerEntity.minIncrementalLoadPeriodicInterval";
	public static final String QUERY_SCHEDULER_ENTITY_MIN_FULL_LOAD_PERIODIC_INTERVAL = "SchedulerEntity.minFullLoadPeriodicInterval";
	public static final String QUERY_SCHEDULER_ENTITY_INCREMENTAL_LOAD_SCHEDULERS_COUNTS_BY_TYPE = "SchedulerEntity.incrementalLoadSchedulersCountsByType";
	public static final String QUERY_SCHEDULER_ENTITY_FULL_SCHEDULERS_COUNTS_BY_TYPE = "SchedulerEntity.fullSchedulersCountsByType";

	/**
	 * These queries are registered under the SynchronizationEntity prefix, though their references
	 * are held in this scheduler metamodel.
	 */
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_ADDITIONAL_SCHEDULERS_BY_SYNC_IDS = "SynchronizationEntity.findAdditionalSchedulersBySyncIds";
	public static final String QUERY_SYNCHRONIZATION_ENTITY_FIND_INCREMENTAL_SCHEDULERS_BY_SYNC_IDS = "SynchronizationEntity.findIncrementalSchedulersBySyncIds";

	/**
	 * Volatile so that handles the provider sets during startup are visible to every thread that
	 * later reads them.
	 */
	public static volatile EntityType<SchedulerEntity> class_;
	public static volatile SingularAttribute<SchedulerEntity, Long> id;
	public static volatile SingularAttribute<SchedulerEntity, SchedulerDefinitionType> schedulerDefinitionType;
	public static volatile SingularAttribute<SchedulerEntity, LoadExecutionType> executionType;
	public static volatile SingularAttribute<SchedulerEntity, Date> startDate;
	public static volatile SingularAttribute<SchedulerEntity, Integer> daysOfWeek;
	public static volatile SingularAttribute<SchedulerEntity, Integer> dayOfMonth;
	public static volatile SingularAttribute<SchedulerEntity, Integer> dayOfYear;
	public static volatile SingularAttribute<SchedulerEntity, Integer> hour;
	public static volatile SingularAttribute<SchedulerEntity, Integer> minute;
	public static volatile SingularAttribute<SchedulerEntity, Integer> second;
	public static volatile SingularAttribute<SchedulerEntity, MonthlySchedulerRulesEnum> monthlyRule;
	public static volatile SingularAttribute<SchedulerEntity, MonthlySchedulerWeekEnum> weekOfMonth;
	public static volatile SingularAttribute<SchedulerEntity, Integer> dayOfWeek;
	public static volatile SingularAttribute<SchedulerEntity, Integer> period;
	public static volatile SingularAttribute<SchedulerEntity, String> cronExpression;
	public static volatile SingularAttribute<SchedulerEntity, Integer> syncFromOffset;
	public static volatile SingularAttribute<SchedulerEntity, Long> syncId;
	public static volatile SingularAttribute<SchedulerEntity, SynchronizationEntity> synchronizationEntity;

	/**
	 * Query result types: the two periodic-interval queries yield Integer, and the two
	 * counts-by-type queries yield untyped Object[] rows that callers must unpack by position.
	 */
	public static volatile TypedQueryReference<Integer> _SchedulerEntity_minIncrementalLoadPeriodicInterval_;
	public static volatile TypedQueryReference<Integer> _SchedulerEntity_minFullLoadPeriodicInterval_;
	public static volatile TypedQueryReference<Object[]> _SchedulerEntity_incrementalLoadSchedulersCountsByType_;
	public static volatile TypedQueryReference<Object[]> _SchedulerEntity_fullSchedulersCountsByType_;

	/**
	 * Both sync-id lookups are typed to return Long values.
	 */
	public static volatile TypedQueryReference<Long> _SynchronizationEntity_findAdditionalSchedulersBySyncIds_;
	public static volatile TypedQueryReference<Long> _SynchronizationEntity_findIncrementalSchedulersBySyncIds_;

}

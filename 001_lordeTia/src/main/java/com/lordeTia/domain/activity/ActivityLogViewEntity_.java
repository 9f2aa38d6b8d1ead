/*
 * Static JPA metamodel for ActivityLogViewEntity, so Criteria queries can name the view's
 * attributes in a type-checked way instead of with literal strings. String constants give the same
 * attribute names where a plain name is needed. The persistence provider assigns the volatile
 * static fields when the persistence unit starts, so they stay null until then. Attributes shared
 * with other entities come through CommonEntity_.
 */
package com.lordeTia.domain.activity;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ActivityLogViewEntity.class)
public abstract class ActivityLogViewEntity_ extends CommonEntity_ {

	/**
	 * Each constant must equal the name of the matching attribute field below; renaming an
	 * attribute means changing both.
	 */
	public static final String ID = "id";
	public static final String SYNCHRONIZATION = "synchronization";
	public static final String TYPE = "type";
	public static final String STARTED_BY = "startedBy";
	public static final String SCHEDULED_START = "scheduledStart";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String STATUS = "status";
	public static final String MIGRATION_STATUS = "migrationStatus";
	public static final String INSERTED_COUNT = "insertedCount";
	public static final String UPDATED_COUNT = "updatedCount";
	public static final String DELETED_COUNT = "deletedCount";
	public static final String TOTAL_TO_INSERT = "totalToInsert";
	public static final String TOTAL_TO_UPDATE = "totalToUpdate";
	public static final String TOTAL_TO_DELETE = "totalToDelete";
	public static final String TOTAL = "total";
	public static final String DURATION = "duration";
	public static final String SNOWTABLE_TYPE = "snowtableType";
	public static final String RECORDS_COUNTED = "recordsCounted";
	public static final String TOTAL_KEYS_FOR_DIFF = "totalKeysForDiff";
	public static final String KEYS_FOR_DIFF_DOWNLOADED = "keysForDiffDownloaded";

	
	/**
	 * Handle to the view's entity type, usable as the root type when building Criteria queries.
	 */
	public static volatile EntityType<ActivityLogViewEntity> class_;
	
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> id;
	/**
	 * Association attribute, so joins from the view reach SynchronizationEntity through it rather
	 * than through a plain id.
	 */
	public static volatile SingularAttribute<ActivityLogViewEntity, SynchronizationEntity> synchronization;
	public static volatile SingularAttribute<ActivityLogViewEntity, ActivityType> type;
	public static volatile SingularAttribute<ActivityLogViewEntity, String> startedBy;
	public static volatile SingularAttribute<ActivityLogViewEntity, Date> scheduledStart;
	public static volatile SingularAttribute<ActivityLogViewEntity, Date> startDate;
	public static volatile SingularAttribute<ActivityLogViewEntity, Date> endDate;
	public static volatile SingularAttribute<ActivityLogViewEntity, ActivityLogStatus> status;
	public static volatile SingularAttribute<ActivityLogViewEntity, MigrationStatus> migrationStatus;
	/**
	 * The counters are typed Long, not long, so a row with no value reads back as null rather than
	 * zero.
	 */
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> insertedCount;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> updatedCount;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> deletedCount;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> totalToInsert;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> totalToUpdate;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> totalToDelete;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> total;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> duration;
	public static volatile SingularAttribute<ActivityLogViewEntity, String> snowtableType;
	/**
	 * A Boolean wrapper, so null is possible besides true and false.
	 */
	public static volatile SingularAttribute<ActivityLogViewEntity, Boolean> recordsCounted;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> totalKeysForDiff;
	public static volatile SingularAttribute<ActivityLogViewEntity, Long> keysForDiffDownloaded;

}

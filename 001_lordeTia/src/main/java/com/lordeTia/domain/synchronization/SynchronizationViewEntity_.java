/*
 * Gives the static JPA metamodel of SynchronizationViewEntity, so criteria queries and other typed
 * APIs can refer to its attributes and named queries by typed descriptors or shared constants.
 * String constants give each attribute's name and each named query's key, and static fields of
 * matching generic type hold the provider's attribute descriptors. The persistence provider fills
 * those static fields when the persistence unit starts, so they read null before then. The class
 * is abstract and holds only static members.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * Binds this metamodel to SynchronizationViewEntity. Extending CommonEntity_ makes the static
 * members declared there reachable through this class as well.
 */
@StaticMetamodel( value = SynchronizationViewEntity.class )
public abstract class SynchronizationViewEntity_
    extends CommonEntity_ {

    /**
     * Each string has to equal the entity's field name exactly. Renaming a field without updating
     * its constant breaks string-based lookups such as Root.get(name), and it fails at run time,
     * not at compile time.
     */
    public static final String ID                              = "id";
    public static final String NAME                            = "name";
    public static final String TAGS                            = "tags";
    public static final String MANUAL                          = "manual";
    public static final String WAITING                         = "waiting";
    public static final String RUNNING                         = "running";
    /**
     * The time attributes appear under their Long field names. The entity's Date accessors are not
     * mapped attributes, so they have no constant or descriptor here.
     */
    public static final String RUNNING_SINCE_LONG              = "runningSinceLong";
    public static final String NEXT_START_LONG                 = "nextStartLong";
    public static final String NEXT_INCREMENTAL_START_LONG     = "nextIncrementalStartLong";
    public static final String NEXT_FULL_START_LONG            = "nextFullStartLong";
    public static final String ENABLED                         = "enabled";
    public static final String LAST_LOG                        = "lastLog";
    public static final String LAST_DURATION                   = "lastDuration";
    public static final String MIRROR_TABLE_NAME               = "mirrorTableName";
    public static final String DELETE_TYPE                     = "deleteType";
    public static final String INCLUDE_INHERITED_COLUMNS       = "includeInheritedColumns";
    public static final String AUTO_SCHEMA_UPDATE              = "autoSchemaUpdate";
    public static final String CREATED                         = "created";
    public static final String CREATED_BY                      = "createdBy";
    public static final String UPDATED                         = "updated";
    public static final String UPDATED_BY                      = "updatedBy";
    public static final String LAST_START_DATE                 = "lastStartDate";
    public static final String LAST_STATUS                     = "lastStatus";
    public static final String LAST_INSERTED_COUNT             = "lastInsertedCount";
    public static final String LAST_UPDATED_COUNT              = "lastUpdatedCount";
    public static final String LAST_DELETED_COUNT              = "lastDeletedCount";
    public static final String LAST_TOTAL                      = "lastTotal";
    public static final String REFERENCE_FIELD_TYPE            = "referenceFieldType";
    public static final String SNOWTABLE_TYPE                  = "snowtableType";
    public static final String SNOWTABLE_USERQUERY             = "snowtableUserquery";
    public static final String INC_SCHEDULER_DEFINITION_TYPE   = "incSchedulerDefinitionType";
    /**
     * The value matches the schedulerPriority field even though this line is aligned differently
     * from its neighbours.
     */
    public static final String SCHEDULER_PRIORITY               = "schedulerPriority";
    public static final String ADDITIONAL_SCHEDULERS           = "additionalSchedulers";
    public static final String MIRROR_DB                       = "mirrorDb";
    public static final String MIRROR_FS                       = "mirrorFs";
    public static final String WORKFLOW                        = "workflow";
    public static final String SNOW_OBJECT                     = "snowObject";
    public static final String QUERY_SYNCHRONIZATION_VIEW_ENTITY_FIND_BY_IDS = "SynchronizationViewEntity.findByIds";
    public static final String QUERY_SYNCHRONIZATION_VIEW_ENTITY_FIND_LATEST_FAILS = "SynchronizationViewEntity.findLatestFails";
    public static final String QUERY_SYNCHRONIZATION_VIEW_ENTITY_LOG_RUNNING = "SynchronizationViewEntity.logRunning";

    /**
     * Written by the provider at startup. volatile makes that written reference visible to threads
     * that read it afterwards.
     */
    public static volatile EntityType<SynchronizationViewEntity>   class_;
    public static volatile SingularAttribute<SynchronizationViewEntity, Long>                            id;
    public static volatile SingularAttribute<SynchronizationViewEntity, String>                          name;
    /**
     * tags is a SetAttribute and additionalSchedulers a ListAttribute, matching the Set and List
     * field types in the entity.
     */
    public static volatile SetAttribute<SynchronizationViewEntity, TagEntity>                            tags;
    /**
     * The entity's primitive boolean fields appear as Boolean attributes, because generic type
     * arguments need the boxed type.
     */
    public static volatile SingularAttribute<SynchronizationViewEntity, Boolean>                         manual;
    public static volatile SingularAttribute<SynchronizationViewEntity, Boolean>                         waiting;
    public static volatile SingularAttribute<SynchronizationViewEntity, Boolean>                         running;
    public static volatile SingularAttribute<SynchronizationViewEntity, Long>                            runningSinceLong;
    public static volatile SingularAttribute<SynchronizationViewEntity, Long>                            nextStartLong;
    public static volatile SingularAttribute<SynchronizationViewEntity, Long>                            nextIncrementalStartLong;
    public static volatile SingularAttribute<SynchronizationViewEntity, Long>                            nextFullStartLong;
    public static volatile SingularAttribute<SynchronizationViewEntity, Boolean>                         enabled;
    /**
     * Singular attributes of entity type, such as lastLog, mirrorDb, mirrorFs and snowObject, can
     * be joined in criteria queries to reach the related entity's attributes.
     */
    public static volatile SingularAttribute<SynchronizationViewEntity, ActivityLogEntity>               lastLog;
    public static volatile SingularAttribute<SynchronizationViewEntity, Long>                            lastDuration;
    public static volatile SingularAttribute<SynchronizationViewEntity, String>                          mirrorTableName;
    /**
     * Enum attributes are typed by the enum alone. Whether a value is stored by name or by ordinal
     * is set on the entity field, not here.
     */
    public static volatile SingularAttribute<SynchronizationViewEntity, DeleteType>                      deleteType;
    public static volatile SingularAttribute<SynchronizationViewEntity, Boolean>                         includeInheritedColumns;
    public static volatile SingularAttribute<SynchronizationViewEntity, AutoSchemaUpdate>                autoSchemaUpdate;
    public static volatile SingularAttribute<SynchronizationViewEntity, Date>                            created;
    public static volatile SingularAttribute<SynchronizationViewEntity, String>                          createdBy;
    public static volatile SingularAttribute<SynchronizationViewEntity, Date>                            updated;
    public static volatile SingularAttribute<SynchronizationViewEntity, String>                          updatedBy;
    public static volatile SingularAttribute<SynchronizationViewEntity, Date>                            lastStartDate;
    public static volatile SingularAttribute<SynchronizationViewEntity, ActivityLogStatus>               lastStatus;
    public static volatile SingularAttribute<SynchronizationViewEntity, Integer>                         lastInsertedCount;
    public static volatile SingularAttribute<SynchronizationViewEntity, Integer>                         lastUpdatedCount;
    public static volatile SingularAttribute<SynchronizationViewEntity, Integer>                         lastDeletedCount;
    public static volatile SingularAttribute<SynchronizationViewEntity, Long>                            lastTotal;
    public static volatile SingularAttribute<SynchronizationViewEntity, ReferenceFieldType>              referenceFieldType;
    public static volatile SingularAttribute<SynchronizationViewEntity, String>                          snowtableType;
    public static volatile SingularAttribute<SynchronizationViewEntity, String>                          snowtableUserquery;
    public static volatile SingularAttribute<SynchronizationViewEntity, SchedulerDefinitionType>         incSchedulerDefinitionType;
    public static volatile SingularAttribute<SynchronizationViewEntity, SchedulerPriority>               schedulerPriority;
    public static volatile ListAttribute< SynchronizationViewEntity, SchedulerEntity >                   additionalSchedulers;
    public static volatile SingularAttribute<SynchronizationViewEntity, MirrorDbEntity>                  mirrorDb;
    public static volatile SingularAttribute<SynchronizationViewEntity, MirrorDbEntity>                  mirrorFs;
    public static volatile SingularAttribute<SynchronizationViewEntity, Workflow>                        workflow;
    public static volatile SingularAttribute<SynchronizationViewEntity, SnowObjectEntity>                snowObject;
    /**
     * Refers to a named query by name and result type; findByIds and findLatestFails both return
     * SynchronizationViewEntity instances.
     */
    public static volatile TypedQueryReference<SynchronizationViewEntity> _SynchronizationViewEntity_findByIds_;
    public static volatile TypedQueryReference<SynchronizationViewEntity> _SynchronizationViewEntity_findLatestFails_;
    /**
     * Typed Boolean because the query selects the literal true rather than an entity.
     */
    public static volatile TypedQueryReference<Boolean>  _SynchronizationViewEntity_logRunning_;
}

/*
 * Translates filter condition entries into criteria expressions on the activity log view, so the
 * generic condition filter in the parent class can build predicates against it. Most entries
 * resolve to a column of the view or to a field reached through its synchronization.
 * Collection-valued fields such as mirror tables, additional schedulers and tags need explicit
 * left joins. A null entry yields the synchronization association itself, which the parent uses to
 * restrict results to one synchronization.
 */
package com.lordeTia.dao;

import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.activity.ActivityLogViewEntity_;
import com.lordeTia.domain.database.MirrorDbEntity_;
import com.lordeTia.domain.snow.SnowObjectEntity_;
import com.lordeTia.domain.synchronization.MirrorTableEntity_;
import com.lordeTia.domain.synchronization.SchedulerEntity_;
import com.lordeTia.domain.synchronization.SynchronizationEntity_;
import com.lordeTia.domain.synchronization.TagEntity_;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Root;

import org.springframework.stereotype.Repository;

@Repository
public class ActivityLogViewJpaDao extends ConditionFilterJpaDao<ActivityLogViewEntity> implements ActivityLogViewDao {

    public ActivityLogViewJpaDao() {
        super(ActivityLogViewEntity.class);
    }

    /**
     * The entries are checked as an equals chain and the first match decides. A new path is built
     * on every call, so asking twice for a join entry adds two joins to the same root.
     */
    @Override
    protected Expression getEntityPath(ConditionEntry entry, Root<ActivityLogViewEntity> root) {
        if (entry != null) {
            if (entry.equals(ConditionEntry.SYNCHRONIZATION_NAME)) {
                // Navigating a single-valued association with get acts as an implicit inner join,
                // so logs without a synchronization drop out of any filter that uses this path.
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.name);
            } else if (entry.equals(ConditionEntry.SYNCHRONIZATION_TYPE)) {
                return root.get(ActivityLogViewEntity_.snowtableType);
            } else if (entry.equals(ConditionEntry.ENABLED)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.enabled);
            } else if (entry.equals(ConditionEntry.DURATION)) {
                return root.get(ActivityLogViewEntity_.duration);
            } else if (entry.equals(ConditionEntry.NEXT_RUN)) {
                return root.get(ActivityLogViewEntity_.startDate);
            } else if (entry.equals(ConditionEntry.LAST_RUN)) {
                return root.get(ActivityLogViewEntity_.endDate);
            } else if (entry.equals(ConditionEntry.STATUS)) {
                return root.get(ActivityLogViewEntity_.status);
            } else if (entry.equals(ConditionEntry.INSERTED_COUNT)) {
                return root.get(ActivityLogViewEntity_.insertedCount);
            } else if (entry.equals(ConditionEntry.UPDATED_COUNT)) {
                return root.get(ActivityLogViewEntity_.updatedCount);
            } else if (entry.equals(ConditionEntry.DELETED_COUNT)) {
                return root.get(ActivityLogViewEntity_.deletedCount);
            } else if (entry.equals(ConditionEntry.TOTAL_COUNT)) {
                return root.get(ActivityLogViewEntity_.total);
            } else if (entry.equals(ConditionEntry.ACTIVITY_TYPE)) {
                return root.get(ActivityLogViewEntity_.type);
            } else if (entry.equals(ConditionEntry.ACTIVITY_LOG_ID)) {
                // The attribute is named by a string rather than the metamodel, so a wrong name
                // fails only when the query is built, not at compile time.
                return root.get("id");
            } else if (entry.equals(ConditionEntry.MIRROR_FOLDER_NAME)) {
                // Mirror tables are a collection and cannot be reached with get. The LEFT joins
                // keep logs that have no synchronization or no tables. Each matching table adds a
                // row, so a log with three mirror tables yields three rows unless the query is
                // made distinct.
                return root.join(ActivityLogViewEntity_.synchronization, JoinType.LEFT).join(SynchronizationEntity_.mirrorTables, JoinType.LEFT).get(MirrorTableEntity_.name);
            } else if (entry.equals(ConditionEntry.MIRROR_TABLE_NAME)) {
                // Resolves to the same joined mirror table name as the folder entry above.
                return root.join(ActivityLogViewEntity_.synchronization, JoinType.LEFT).join(SynchronizationEntity_.mirrorTables, JoinType.LEFT).get(MirrorTableEntity_.name);
            } else if (entry.equals(ConditionEntry.USER_QUERY)) {
                // Returns the user query association, reached through the synchronization's snow
                // object, rather than a scalar column.
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.snowObject).get(SnowObjectEntity_.userQueryEntity);
            } else if (entry.equals(ConditionEntry.REFERENCE_FIELD_TYPE)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.referenceFieldType);
            } else if (entry.equals(ConditionEntry.DELETE_TYPE)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.deleteType);
            } else if (entry.equals(ConditionEntry.INCLUDE_INHERITED_COLUMNS)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.includeInheritedColumns);
            } else if (entry.equals(ConditionEntry.AUTO_SCHEMA_UPDATE)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.autoSchemaUpdate);
            } else if (entry.equals(ConditionEntry.CREATED_BY)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.createdBy);
            } else if (entry.equals(ConditionEntry.CREATED_DATE)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.created);
            } else if (entry.equals(ConditionEntry.UPDATED_BY)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.updatedBy);
            } else if (entry.equals(ConditionEntry.UPDATED_DATE)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.updated);
            } else if (entry.equals(ConditionEntry.SYNCHRONIZATION_INTERVAL)
            ) {
                // Walks from the synchronization to its incremental load scheduler and then to the
                // scheduler definition type; every step is single-valued, so get suffices.
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.incrementalLoadScheduler).get(SchedulerEntity_.schedulerDefinitionType);
            } else if (entry.equals(ConditionEntry.EXECUTION_TYPE)) {
                // Additional schedulers form a collection, so they are joined, and a log matches
                // when any one of its synchronization's schedulers has the execution type.
                return root.join(ActivityLogViewEntity_.synchronization, JoinType.LEFT).join(SynchronizationEntity_.additionalSchedulers, JoinType.LEFT).get(SchedulerEntity_.executionType);
            } else if (entry.equals(ConditionEntry.PRIORITY)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.schedulerPriority);
            } else if (entry.equals(ConditionEntry.MIRROR_DATABASE)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.mirrorDb).get(MirrorDbEntity_.name);
            } else if (entry.equals(ConditionEntry.WORKFLOW)) {
                return root.get(ActivityLogViewEntity_.synchronization).get(SynchronizationEntity_.workflow);
            } else if (entry.equals(ConditionEntry.TAG)) {
                // Tags are joined the same way as mirror tables, so a log with several tags
                // produces one row per tag.
                return root.join(ActivityLogViewEntity_.synchronization, JoinType.LEFT).join(SynchronizationEntity_.tags, JoinType.LEFT).get(TagEntity_.name);
            }
        } else {
            // A null entry returns the synchronization association, which the parent filter
            // compares against one given synchronization.
            return root.get(ActivityLogViewEntity_.synchronization);
        }
        // Any non-null entry without a branch above falls through to null.
        return null;
    }
}

/*
 * Maps each filter criterion of the synchronization list to the JPA criteria expression it is
 * compared against, and answers whether a named query finds any row for a log id. getEntityPath,
 * overridden from ConditionFilterJpaDao, holds only the attribute mapping, never the comparison
 * itself. Most criteria read a plain attribute of the view entity, while TAG and EXECUTION_TYPE
 * reach into collections through left joins. Left joins keep views that have no tags or additional
 * schedulers in the query.
 */
package com.lordeTia.dao.view;

import com.lordeTia.dao.ConditionFilterJpaDao;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.domain.database.MirrorDbEntity_;
import com.lordeTia.domain.synchronization.SchedulerEntity_;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationViewEntity_;
import com.lordeTia.domain.synchronization.TagEntity_;

import jakarta.persistence.Query;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Root;

import org.springframework.stereotype.Repository;

@Repository
public class SynchronizationViewJpaDao extends ConditionFilterJpaDao<SynchronizationViewEntity> implements SynchronizationViewDao {

	public SynchronizationViewJpaDao() {
		super(SynchronizationViewEntity.class);
	}

	@Override
	protected Expression getEntityPath(ConditionEntry conditionEntry, Root<SynchronizationViewEntity> root) {
		if (conditionEntry.equals(ConditionEntry.SYNCHRONIZATION_NAME)) {
			return root.get(SynchronizationViewEntity_.name);
		} else if (conditionEntry.equals(ConditionEntry.SYNCHRONIZATION_TYPE)) {
			return root.get(SynchronizationViewEntity_.snowtableType);
		} else if (conditionEntry.equals(ConditionEntry.DURATION)) {
			return root.get(SynchronizationViewEntity_.lastDuration);
		} else if (conditionEntry.equals(ConditionEntry.NEXT_RUN)) {
			return root.get(SynchronizationViewEntity_.nextStartLong);
		} else if (conditionEntry.equals(ConditionEntry.LAST_RUN)) {
			return root.get(SynchronizationViewEntity_.lastStartDate);
		} else if (conditionEntry.equals(ConditionEntry.STATUS)) {
			return root.get(SynchronizationViewEntity_.lastStatus);
		} else if (conditionEntry.equals(ConditionEntry.MIRROR_FOLDER_NAME) || conditionEntry.equals(ConditionEntry.MIRROR_TABLE_NAME)) {
			return root.get(SynchronizationViewEntity_.mirrorTableName);
		} else if (conditionEntry.equals(ConditionEntry.ENABLED)) {
			return root.get(SynchronizationViewEntity_.enabled);
		} else if (conditionEntry.equals(ConditionEntry.DELETE_TYPE)) {
			return root.get(SynchronizationViewEntity_.deleteType);
		} else if (conditionEntry.equals(ConditionEntry.REFERENCE_FIELD_TYPE)) {
			return root.get(SynchronizationViewEntity_.referenceFieldType);
		} else if (conditionEntry.equals(ConditionEntry.AUTO_SCHEMA_UPDATE)) {
			return root.get(SynchronizationViewEntity_.autoSchemaUpdate);
		} else if (conditionEntry.equals(ConditionEntry.INCLUDE_INHERITED_COLUMNS)) {
			return root.get(SynchronizationViewEntity_.includeInheritedColumns);
		} else if (conditionEntry.equals(ConditionEntry.CREATED_BY)) {
			return root.get(SynchronizationViewEntity_.createdBy);
		} else if (conditionEntry.equals(ConditionEntry.CREATED_DATE)) {
			return root.get(SynchronizationViewEntity_.created);
		} else if (conditionEntry.equals(ConditionEntry.UPDATED_BY)) {
			return root.get(SynchronizationViewEntity_.updatedBy);
		} else if (conditionEntry.equals(ConditionEntry.UPDATED_DATE)) {
			return root.get(SynchronizationViewEntity_.updated);
		} else if (conditionEntry.equals(ConditionEntry.INSERTED_COUNT)) {
			return root.get(SynchronizationViewEntity_.lastInsertedCount);
		} else if (conditionEntry.equals(ConditionEntry.UPDATED_COUNT)) {
			return root.get(SynchronizationViewEntity_.lastUpdatedCount);
		} else if (conditionEntry.equals(ConditionEntry.DELETED_COUNT)) {
			return root.get(SynchronizationViewEntity_.lastDeletedCount);
		} else if (conditionEntry.equals(ConditionEntry.TOTAL_COUNT)) {
			return root.get(SynchronizationViewEntity_.lastTotal);
		} else if (conditionEntry.equals(ConditionEntry.WAITING)) {
			return root.get(SynchronizationViewEntity_.waiting);
		} else if (conditionEntry.equals(ConditionEntry.RUNNING)) {
			return root.get(SynchronizationViewEntity_.running);
		} else if (conditionEntry.equals(ConditionEntry.USER_QUERY)) {
			return root.get(SynchronizationViewEntity_.snowtableUserquery);
		} else if (conditionEntry.equals(ConditionEntry.SYNCHRONIZATION_INTERVAL)) {
			return root.get(SynchronizationViewEntity_.incSchedulerDefinitionType);
		} else if (conditionEntry.equals(ConditionEntry.EXECUTION_TYPE)) {
			// Each call adds a new left join to additionalSchedulers. A view with three schedulers
			// therefore yields three joined rows, one per execution type.
			return root.join(SynchronizationViewEntity_.additionalSchedulers, JoinType.LEFT).get(SchedulerEntity_.executionType);
		} else if (conditionEntry.equals(ConditionEntry.PRIORITY)) {
			return root.get(SynchronizationViewEntity_.schedulerPriority);
		} else if (conditionEntry.equals(ConditionEntry.MIRROR_DATABASE)) {
			// Navigates to the related mirror database with get rather than an explicit left join,
			// unlike the TAG and EXECUTION_TYPE criteria.
			return root.get(SynchronizationViewEntity_.mirrorDb).get(MirrorDbEntity_.name);
		} else if (conditionEntry.equals(ConditionEntry.TAG)) {
			return root.join(SynchronizationViewEntity_.tags, JoinType.LEFT).get(TagEntity_.name);
		} else if (conditionEntry.equals(ConditionEntry.WORKFLOW)) {
			return root.get(SynchronizationViewEntity_.workflow);
		} else if (conditionEntry.equals(ConditionEntry.SNOW_ENTITY_DEFINITION_TYPE)) {
			return root.get(SynchronizationViewEntity_.snowtableType);
		} else if (conditionEntry.equals(ConditionEntry.MIRROR_DB)) {
			// MIRROR_DB returns the association itself, so values are compared with the mirror
			// database entity rather than its name.
			return root.get(SynchronizationViewEntity_.mirrorDb);
		} 

		// Any criterion not listed above yields null, and the caller has to handle it.
		return null;
	}

	@Override
	public boolean isRunningByLogId(Long logId) {
		// The logRunning named query must declare a logId parameter, otherwise setParameter throws
		// IllegalArgumentException.
		Query query = getEntityManager().createNamedQuery("SynchronizationViewEntity.logRunning");
		query.setParameter("logId", logId);
		// Only existence matters, so fetching one row is enough to decide.
		query.setMaxResults(1);

		return !query.getResultList().isEmpty();
	}
}

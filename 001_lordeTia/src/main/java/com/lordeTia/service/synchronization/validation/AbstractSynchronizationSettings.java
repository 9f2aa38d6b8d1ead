package com.lordeTia.service.synchronization.validation;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Base for synchronization settings. The hidden fields below are not entered by the user;
 * fillInHiddenFields derives them.
 */
public abstract class AbstractSynchronizationSettings implements SynchronizationSettings {

	private String synchronizationName;
	private Long mirrorDbId;
	private Long mirrorFsId;
	private Set<TagEntity> tags = new HashSet<>();

	// hidden fields
	private String mirrorTableName;
	private ViewSynchronizationType synchronizationType;
	private String masterTable;
	private SncEncodedQuery sncEncodedQuery;
	private DeleteType deleteType;
	/**
	 * Starts empty instead of null, so callers can use the Optional right away. Only setEntityType
	 * can replace it.
	 */
	private Optional<SnowEntityDefinitionType> entityType = Optional.empty();

	public AbstractSynchronizationSettings() {
		// Chains to the query constructor, so a new instance has an empty, non-null query.
		this(new SncEncodedQuery());
	}

	public AbstractSynchronizationSettings(String synchronizationName, String mirrorTableName,
			ViewSynchronizationType synchronizationType, String masterTable, SncEncodedQuery encodedQuery,
			DeleteType deleteType) {
		// Goes through the single-argument constructor first, so a null query is replaced before
		// the other fields are set.
		this(encodedQuery);

		this.synchronizationName = synchronizationName;
		this.mirrorTableName = mirrorTableName;
		this.synchronizationType = synchronizationType;
		this.masterTable = masterTable;

		this.deleteType = deleteType;
	}

	public AbstractSynchronizationSettings(SncEncodedQuery encodedQuery) {
		// A null query becomes a fresh empty one. setSncEncodedQuery can still store null later.
		this.sncEncodedQuery = Objects.requireNonNullElseGet(encodedQuery, SncEncodedQuery::new);
	}

	/**
	 * Fills derived settings. Ids are overwritten only when present. The table name defaults to
	 * the synchronization name only when unset. A null delete type keeps the current one.
	 */
	@Override
	public void fillInHiddenFields(Optional<Long> mirrorDbId, Optional<Long> mirrorFsId, DeleteType deleteType) {
		// Full synchronization always truncates
		if (ViewSynchronizationType.FULL == synchronizationType) {
			// Reassigns the parameter so the override reaches setDeleteType below. It must stay
			// ahead of the null check, or FULL with a null default would keep the old delete type.
			deleteType = DeleteType.TRUNCATE;
		}

		mirrorDbId.ifPresent(it -> this.mirrorDbId = it);
		mirrorFsId.ifPresent(it -> this.mirrorFsId = it);

		// An explicitly set table name is never replaced.
		if (mirrorTableName == null) {
			setMirrorTableName(getSynchronizationName());
		}

		if (deleteType != null) {
			setDeleteType(deleteType);
		}
	}

	/**
	 * Gets the value of the synchronizationName.
	 *
	 * @return The synchronizationName.
	 */
	@Override
	public String getSynchronizationName() {
		return synchronizationName;
	}

	/**
	 * Sets the value of the synchronizationName.
	 *
	 * @param synchronizationName The synchronizationName.
	 */
	public void setSynchronizationName(String synchronizationName) {
		this.synchronizationName = synchronizationName;
	}


	@Override
	public Long getMirrorDbId() {
		return mirrorDbId;
	}

	public void setMirrorDbId(Long mirrorDbId) {
		this.mirrorDbId = mirrorDbId;
	}

	@Override
	public Long getMirrorFsId() {
		return mirrorFsId;
	}

	public void setMirrorFsId(Long mirrorFsId) {
		this.mirrorFsId = mirrorFsId;
	}

	/**
	 * Gets the value of the tags.
	 *
	 * @return The tags.
	 */
	public Set<TagEntity> getTags() {
		return tags;
	}

	/**
	 * Sets the value of the tags.
	 *
	 * @param tags The tags.
	 */
	public void setTags(Set<TagEntity> tags) {
		this.tags = tags;
	}


	/**
	 * Gets the value of the mirrorTableName.
	 *
	 * @return The mirrorTableName.
	 */
	@Override
	public String getMirrorTableName() {
		return mirrorTableName;
	}

	/**
	 * Sets the value of the mirrorTableName.
	 *
	 * @param mirrorTableName The mirrorTableName.
	 */
	public void setMirrorTableName(String mirrorTableName) {
		this.mirrorTableName = mirrorTableName;
	}

	/**
	 * Gets the value of the synchronizationType.
	 *
	 * @return The synchronizationType.
	 */
	public ViewSynchronizationType getSynchronizationType() {
		return synchronizationType;
	}

	/**
	 * Sets the value of the synchronizationType.
	 *
	 * @param synchronizationType The synchronizationType.
	 */
	public void setSynchronizationType(ViewSynchronizationType synchronizationType) {
		this.synchronizationType = synchronizationType;
	}

	@Override
	public SncEncodedQuery getSncEncodedQuery() {
		return sncEncodedQuery;
	}

	public String getRawSncEncodedQuery() {
		// The setter accepts null, so this guard returns an empty string instead of failing.
		if (sncEncodedQuery == null) {
			return "";
		}

		return sncEncodedQuery.getRawQuery();
	}

	public void setSncEncodedQuery(SncEncodedQuery sncEncodedQuery) {
		this.sncEncodedQuery = sncEncodedQuery;
	}

	/**
	 * Gets the value of the deleteType.
	 *
	 * @return The deleteType.
	 */
	public DeleteType getDeleteType() {
		return deleteType;
	}

	/**
	 * Sets the value of the deleteType.
	 *
	 * @param deleteType The deleteType.
	 */
	public void setDeleteType(DeleteType deleteType) {
		this.deleteType = deleteType;
	}

	/**
	 * Gets the value of the masterTable.
	 *
	 * @return The masterTable.
	 */
	public String getMasterTable() {
		return masterTable;
	}

	/**
	 * Sets the value of the masterTable.
	 *
	 * @param masterTable The masterTable.
	 */
	public void setMasterTable(String masterTable) {
		this.masterTable = masterTable;
	}

	public Long getMirrorDbPriorityId() {
		// The database id wins when both are set. For example, db 3 and fs 7 gives 3. It is null
		// only when both are null.
		return mirrorDbId != null ? mirrorDbId : mirrorFsId;
	}

	public void setMirrorDbOrFsId(MirrorDbInfo info) {
		// Every endpoint type other than DATABASE counts as a file system. The other id is left
		// unchanged.
		if (info.endpointType() == EndpointType.DATABASE) {
			setMirrorDbId(info.id());
		} else {
			setMirrorFsId(info.id());
		}
	}

	@Override
	public Optional<SnowEntityDefinitionType> getEntityType() {
		return entityType;
	}

	public void setEntityType(Optional<SnowEntityDefinitionType> entityType) {
		this.entityType = entityType;
	}
}

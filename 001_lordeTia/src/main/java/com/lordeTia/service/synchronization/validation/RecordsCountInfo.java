/*
 * Carries the inputs of one records-count test: the mirror database or file-system id, the
 * synchronization id, the object's name and type text, and an encoded query. Values come from the
 * full constructor or the setters. The enum form of the type and the mirror id to use are derived
 * on each call rather than stored.
 */
package com.lordeTia.service.synchronization.validation;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import java.util.Optional;

public class RecordsCountInfo {
	private Long mirrorDbId;
	private Long mirrorFsId;
	private Long syncId;

	private String objectType; // SnowEntityDefinitionType in text; null == Table
	private String objectName;

	private String encodedQuery;

	/**
	 * Leaves every field null, which getObjectTypeEnum reads as TABLE and getMirrorDbPriorityId
	 * returns as null.
	 */
	public RecordsCountInfo() {
	}

	public RecordsCountInfo(Long mirrorDbId, Long mirrorFsId, Long syncId, String objectName, String objectType,
			String encodedQuery) {
		super();

		this.mirrorDbId = mirrorDbId;
		this.mirrorFsId = mirrorFsId;
		this.syncId = syncId;
		this.objectName = objectName;
		this.objectType = objectType;
		this.encodedQuery = encodedQuery;
	}

	public Long getMirrorDbId() {
		return mirrorDbId;
	}

	public Long getMirrorFsId() {
		return mirrorFsId;
	}

	public Long getSyncId() {
		return syncId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public SnowEntityDefinitionType getObjectTypeEnum() {
		// Null is read as a table. Text that matches no constant name makes valueOf throw
		// IllegalArgumentException.
		if (objectType == null) {
			return SnowEntityDefinitionType.TABLE;
		}

		return SnowEntityDefinitionType.valueOf(objectType);
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getEncodedQuery() {
		return encodedQuery;
	}

	public void setEncodedQuery(String encodedQuery) {
		this.encodedQuery = encodedQuery;
	}

	/**
	 * Prefers the database id and falls back to the file-system id only when the database id is
	 * null, e.g. (null, 7) gives 7 and (3, 7) gives 3; both null gives null.
	 */
	public Long getMirrorDbPriorityId() {
		return Optional.ofNullable(getMirrorDbId()).orElse(getMirrorFsId());
	}

	@Override
	public String toString() {
		return "RecordsCountInfo [mirrorDbId=" + mirrorDbId + ", mirrorFsId=" + mirrorFsId + ", syncId=" + syncId + ", objectType=" + objectType + ", objectName=" + objectName + ", encodedQuery=" + encodedQuery + "]";
	}
}

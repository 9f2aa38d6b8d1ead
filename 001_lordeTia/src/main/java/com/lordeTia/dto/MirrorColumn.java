/*
 * Describes one mirror table column: its name, its name at the source, the source type and length,
 * and flags for reference, display-value and array columns. The full constructor fills an empty
 * name from the other one and defaults the audit role. The shorter constructors and the static
 * factories all delegate to it. Factories build the sys_id column and the audit columns from their
 * configured names. Since every field is final, the copy methods return new instances with one
 * part changed. Equality and hash code depend on the name alone.
 */
package com.lordeTia.dto;

import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import java.util.Objects;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class MirrorColumn {

	/**
	 * Marks which audit role, if any, the column plays. NONE is used for ordinary columns and
	 * whenever null is passed in.
	 */
	public enum AuditColumn {
		NONE,
		CREATED,
		UPDATED,
		DELETED,
        DELETED_FLAG,
		SHARD_NAME
	}

	private static final String SYS_ID_COLUMN = "sys_id";
	/**
	 * One shared instance, returned by getIdColumnDefinition; its fields are final, so no caller
	 * can alter it.
	 */
	private static final MirrorColumn SYS_ID_MIRROR_COLUMN = new MirrorColumn(SYS_ID_COLUMN, SYS_ID_COLUMN, "GUID", 32);

	private final String name;
	private final String snowType;
	private final Integer length;
	private final boolean isReferenceColumn;
	private final boolean holdsDisplayValue;
	private final boolean isArray;
	private final String mapping;
	private final String originalName;
	private final AuditColumn auditColumn;

	/**
	 * Type and length are null here, so getSnowTypeAsString returns an empty string and the audit
	 * role is NONE.
	 */
	public MirrorColumn(String name) {
		this(name, name, null, null);
	}

	public MirrorColumn(String name, String originalName, String snowType, Integer length, AuditColumn auditColumn) {
		this(name, originalName, snowType, length, false, false, false, null, auditColumn);
	}

	public MirrorColumn(String name, String originalName, String snowType, Integer length) {
		this(name, originalName, snowType, length, AuditColumn.NONE);
	}

	public MirrorColumn(String name, String originalName, String snowType, Integer length, boolean isReferenceColumn, boolean holdsDisplayValue, boolean isArray, String mapping, AuditColumn auditColumn) {
		// At least one of the two names must be non-empty, or Assert throws
		// IllegalArgumentException. An empty name then takes the other one, so new
		// MirrorColumn("", "u_x", null, null) has both name and original name set to u_x.
		boolean nameHasLength = StringUtils.hasLength(name);
		boolean originalNameHasLength = StringUtils.hasLength(originalName);
		Assert.isTrue(nameHasLength || originalNameHasLength, () -> "Column name must not be empty." + "name=" + name + ", originalName=" + originalName);
		this.name = nameHasLength ? name : originalName;
		this.originalName = originalNameHasLength ? originalName : name;
		this.snowType = snowType;
		this.length = length;
		this.isReferenceColumn = isReferenceColumn;
		this.holdsDisplayValue = holdsDisplayValue;
		this.isArray = isArray;
		this.mapping = mapping;
		this.auditColumn = Objects.requireNonNullElse(auditColumn, AuditColumn.NONE);
	}

	public String getName() {
		return name;
	}

	public String getSnowType() {
		return snowType;
	}

	public Integer getLength() {
		return length;
	}

	public boolean isReferenceColumn() {
		return isReferenceColumn;
	}

	public boolean isArray() {
		return isArray;
	}

	public String getMapping() {
		return mapping;
	}

	public String getOriginalName() {
		return originalName;
	}

	@Override
	public int hashCode() {
		// Only the name feeds the hash, matching equals. A column named a hashes to 31 plus the
		// hash of a, whatever its type or flags.
		final int prime = 31;
		int result = 31;
		if (name != null) {
			result += name.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Two columns with the same name but different types or audit roles are equal, so a
		// HashSet keeps only the first one added.
		MirrorColumn other = (MirrorColumn) obj;
		if (name == null) {
			return other.name == null;
		}
		else {
			return name.equals(other.name);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + name + "]";
	}

	/**
	 * Copies column definition and object except for the data type (type name, length and array flag).
	 *
	 * @param snowDataType SnowDataType for the returned column
	 * @return a new instance of MirrorColumn
	 */
	public MirrorColumn copyAndChangeDefinition(SnowDataType snowDataType) {
		return new MirrorColumn(name, originalName, snowDataType.getTypeName(), snowDataType.getLength(), isReferenceColumn, holdsDisplayValue, snowDataType.isArray(), mapping, auditColumn);
	}

	public static String getSysIdColumn() {
		return SYS_ID_COLUMN;
	}

	public static MirrorColumn getCreatedOnAuditColumn(AuditColumnsConfig auditColumnsConfig) {
		String name = auditColumnsConfig.getCreatedOnColumnName();
		return new MirrorColumn(name, name, "glide_date_time", null, MirrorColumn.AuditColumn.CREATED);
	}

	public static MirrorColumn getShardNameAuditColumn(AuditColumnsConfig auditColumnsConfig) {
		String name = auditColumnsConfig.getShardColumnName();
		// The shard name column is a string of length 4, so getSnowTypeAsString gives string(4).
		return new MirrorColumn(name, name, "string", 4, MirrorColumn.AuditColumn.SHARD_NAME);
	}

	public AuditColumn getAuditColumn() {
		return auditColumn;
	}

	public static MirrorColumn getUpdatedOnAuditColumn(AuditColumnsConfig auditColumnsConfig) {
		String name = auditColumnsConfig.getUpdatedOnColumnName();
		return new MirrorColumn(name, name, "glide_date_time", null, MirrorColumn.AuditColumn.UPDATED);
	}

	public static MirrorColumn getDeletedOnAuditColumn(AuditColumnsConfig auditColumnsConfig) {
		String name = auditColumnsConfig.getDeletedOnColumnName();
		return new MirrorColumn(name, name, "glide_date_time", null, MirrorColumn.AuditColumn.DELETED);
	}

	public static MirrorColumn getDeletedFlagAuditColumn(AuditColumnsConfig auditColumnsConfig, String customName) {
		// hasText treats a null, empty or whitespace-only custom name as absent and falls back to
		// the configured deleted-flag name.
		String name = StringUtils.hasText(customName) ? customName : auditColumnsConfig.getDeletedFlagColumnName();
		return new MirrorColumn(name, name, "boolean", null, MirrorColumn.AuditColumn.DELETED_FLAG);
	}

	public static MirrorColumn getIdColumnDefinition() {
		// Returns the same instance on every call: sys_id of type GUID, length 32, audit role
		// NONE.
		return SYS_ID_MIRROR_COLUMN;
	}

    public static MirrorColumn createDateTimeMirrorColumn(String name) {
        return new MirrorColumn(name, name, "glide_date_time", null);
    }

	/**
	 * Copies column definition and object except for the name of the column
	 *
	 * @param newName New name for the column
	 * @return a new instance of MirrorColumn
	 */
	public MirrorColumn copyAndRename(String newName) {
		// The constructor replaces an empty newName with originalName, so in that case the copy
		// takes the source name.
		return new MirrorColumn(newName, originalName, snowType, length, isReferenceColumn, holdsDisplayValue, isArray, mapping, auditColumn);
	}

	public String getSnowTypeAsString() {
		// Type and length are appended only when present. GUID with 32 gives GUID(32), a null type
		// with length 4 gives (4), and both null give an empty string.
		String result = "";
		if (snowType != null) {
			result += snowType;
		}
		if (length != null) {
			result += "(" + length + ")";
		}
		return result;
	}

	public boolean isHoldsDisplayValue() {
		return holdsDisplayValue;
	}

}

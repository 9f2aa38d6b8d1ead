/*
 * Describes which columns of a mirrored object hold its creation time, update time, sys id and
 * replication dates, and keeps the replication list both as a list and as a precomputed
 * comma-separated string. Shared default instances exist for the plain layout and for the layout
 * without an update column. The get factories return the shared DEFAULT object whenever the inputs
 * match it, so later code can recognise the default by identity. The getters fill null names with
 * the default names, while equals, hashCode and toString work on the stored values.
 */
package com.lordeTia.service.mirror;

import com.google.common.collect.ImmutableList;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Objects;

public class SysColumns {
    public static final String DEFAULT_CREATED_ON_COLUMN_NAME = "sys_created_on";
    public static final String DEFAULT_UPDATED_ON_COLUMN_NAME = "sys_updated_on";
    public static final String DEFAULT_SYS_ID_COLUMN_NAME = "sys_id";
    public static final String DEFAULT_SYS_ARCHIVE_RESTORED_COLUMN_NAME = "sys_archive_restored";
    /**
     * Shared one-element lists that the single-name get reuses for the two default names. They
     * must stay declared above DEFAULT, because static fields initialise in text order and the
     * DEFAULT constructor joins its list at once.
     */
    public static final ImmutableList<String> DEFAULT_UPDATED_ON_COLUMN_NAME_AS_LIST = ImmutableList.of(DEFAULT_UPDATED_ON_COLUMN_NAME);
    public static final ImmutableList<String> DEFAULT_CREATED_ON_COLUMN_NAME_AS_LIST = ImmutableList.of(DEFAULT_CREATED_ON_COLUMN_NAME);

    /**
     * The name of the "created" column name.
     * In most cases this will be sys_created_on. In case the object is a view the prefix
     * of the source table has to be prepended to the columns name.
     */
    private final String createdOnColumnName;

    /**
     * The name of the "updated" column name.
     */
    private final String updatedOnColumnName;

    /**
     * The name of the column which should be used as sys id
     */
    private final String sysIdColumnName;

    /**
     * The names of the columns which should be used for replication
     */
    private final ImmutableList<String> replicationDateColumns;

    /**
     * Joined once in the constructor with ", ". For example, the list [sys_updated_on,
     * sys_archive_restored] gives "sys_updated_on, sys_archive_restored".
     */
    private final String replicationDateColumnsAsCsv;

    /* *************************************************************************
     * STATIC FIELDS
     * *************************************************************************/

    private final static SysColumns DEFAULT = new SysColumns(DEFAULT_CREATED_ON_COLUMN_NAME, DEFAULT_UPDATED_ON_COLUMN_NAME, DEFAULT_SYS_ID_COLUMN_NAME, DEFAULT_UPDATED_ON_COLUMN_NAME_AS_LIST);
    private static final SysColumn DEFAULT_SYS_ID_COLUMN = new SysColumn(DEFAULT_SYS_ID_COLUMN_NAME);
    private static final ImmutableList<SysColumn> DEFAULT_SYS_ID_COLUMN_LIST = ImmutableList.of(DEFAULT_SYS_ID_COLUMN);
    /**
     * Stores a null update column and replicates on sys_created_on. getUpdatedOnColumnName still
     * reports sys_updated_on for it, but equals sees the stored null.
     */
    private final static SysColumns DEFAULT_WITHOUT_SYS_UPDATED_ON = new SysColumns(DEFAULT_CREATED_ON_COLUMN_NAME, null, DEFAULT_SYS_ID_COLUMN_NAME, DEFAULT_CREATED_ON_COLUMN_NAME_AS_LIST);

    /* *************************************************************************
     * CONSTRUCTORS
     * *************************************************************************/

    public SysColumns(String createdOnColumnName, String updatedOnColumnName, String sysIdColumnName, ImmutableList<String> replicationDateColumns) {
        this.createdOnColumnName = createdOnColumnName;
        this.updatedOnColumnName = updatedOnColumnName;
        this.sysIdColumnName = sysIdColumnName;
        this.replicationDateColumns = replicationDateColumns;
        replicationDateColumnsAsCsv = String.join(", ", replicationDateColumns);
    }

    /* *************************************************************************
     * STATIC GETTERS
     * *************************************************************************/

    public static SysColumns getDefault() {
        return DEFAULT;
    }

    public static SysColumn getDefaultSysIdColumn() {
        return DEFAULT_SYS_ID_COLUMN;
    }

    public static ImmutableList<SysColumn> getDefaultSysIdColumnAsList() {
        return DEFAULT_SYS_ID_COLUMN_LIST;
    }

    public static SysColumns getDefaultWithoutSysUpdatedOn() {
        return DEFAULT_WITHOUT_SYS_UPDATED_ON;
    }

    /* *************************************************************************
     * CUSTOM LOGIC
     * *************************************************************************/

    /**
     * This is a centralized method to create sys columns.
     * Logic:
     * - if created, updatedOn and sysId columns are default and there is only one replication column, which is equal to the default, return the default instance
     * - otherwise create a new instance from the given values
     */
    public static SysColumns get(String createdOnColumnName, String updatedOnColumnName, String sysIdColumnName, ImmutableList<String> replicationDateColumns) {

        // Returning the shared DEFAULT instead of an equal copy matters, because
        // SysColumnsList.getInstance recognises it with ==. Both size checks run before getFirst,
        // so an empty list fails the test without calling getFirst and gets a new instance.
        // Example: (sys_created_on, sys_updated_on, sys_id, [sys_updated_on]) returns DEFAULT. The
        // same names with [sys_updated_on, sys_created_on] fail the size check and build a new
        // object.
        if (DEFAULT.createdOnColumnName.equals(createdOnColumnName) &&
                DEFAULT.updatedOnColumnName.equals(updatedOnColumnName) &&
                DEFAULT.sysIdColumnName.equals(sysIdColumnName) &&
                DEFAULT.replicationDateColumns.size() == 1 &&
                replicationDateColumns.size() == 1 &&
                DEFAULT.replicationDateColumns.getFirst().equals(replicationDateColumns.getFirst())) {
            return DEFAULT;
        }

        return new SysColumns(createdOnColumnName, updatedOnColumnName, sysIdColumnName, replicationDateColumns);
    }

    /**
     * Variant of the "get" method taking a single replication column name
     */
    public static SysColumns get(String createdOnColumnName, String updatedOnColumnName, String sysIdColumnName, String replicationColumnName) {

        // A null or non-default replication name fails the last equals and falls through to the
        // branches below.
        if (DEFAULT.createdOnColumnName.equals(createdOnColumnName) &&
                DEFAULT.updatedOnColumnName.equals(updatedOnColumnName) &&
                DEFAULT.sysIdColumnName.equals(sysIdColumnName) &&
                DEFAULT.replicationDateColumns.size() == 1 &&
                DEFAULT.replicationDateColumns.getFirst().equals(replicationColumnName)) {
            return DEFAULT;
        }

        ImmutableList<String> replicationColumns;
        // The two default names reuse the shared constant lists. Any other non-null name gets its
        // own one-element list, and null gives an empty replication list.
        if (DEFAULT_UPDATED_ON_COLUMN_NAME.equals(replicationColumnName)) {
            replicationColumns = DEFAULT_UPDATED_ON_COLUMN_NAME_AS_LIST;
        } else if (DEFAULT_CREATED_ON_COLUMN_NAME.equals(replicationColumnName)) {
            replicationColumns = DEFAULT_CREATED_ON_COLUMN_NAME_AS_LIST;
        } else if (replicationColumnName != null) {
            replicationColumns = ImmutableList.of(replicationColumnName);
        } else {
            replicationColumns = ImmutableList.of();
        }

        return new SysColumns(createdOnColumnName, updatedOnColumnName, sysIdColumnName, replicationColumns);
    }

    /* *************************************************************************
     * GETTERS
     * *************************************************************************/

    public String getCreatedOnColumnName() {
        // These three getters substitute the default name for a null field, so callers always get
        // a column name. For example, SysColumnsList.from on columns without sys_id still reports
        // sys_id.
        return createdOnColumnName == null ? DEFAULT_CREATED_ON_COLUMN_NAME : createdOnColumnName;
    }

    public String getUpdatedOnColumnName() {
        return updatedOnColumnName == null ? DEFAULT_UPDATED_ON_COLUMN_NAME : updatedOnColumnName;
    }

    public String getSysIdColumnName() {
        return sysIdColumnName == null ? DEFAULT_SYS_ID_COLUMN_NAME : sysIdColumnName;
    }

    public ImmutableList<String> getReplicationDateColumns() {
        return replicationDateColumns;
    }

    public String getReplicationDateColumnsAsCsv() {
        return replicationDateColumnsAsCsv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SysColumns that = (SysColumns) o;
        // Compares the raw fields, not the getter results, so a null name and its default are not
        // equal. Replication columns are compared through their StringUtilsExtension.join form,
        // not as lists.
        return Objects.equals(createdOnColumnName, that.createdOnColumnName)
                && Objects.equals(updatedOnColumnName, that.updatedOnColumnName)
                && Objects.equals(sysIdColumnName, that.sysIdColumnName)
                && Objects.equals(StringUtilsExtension.join(replicationDateColumns, ","), StringUtilsExtension.join(that.replicationDateColumns, ","));
    }

    @Override
    public int hashCode() {
        // Hashes the same raw fields and the same joined form that equals compares, which keeps
        // the two consistent.
        return Objects.hash(createdOnColumnName, updatedOnColumnName, sysIdColumnName, StringUtilsExtension.join(replicationDateColumns, ","));
    }

    @Override
    public String toString() {
        return "SysColumns{" +
                "createdOnColumnName='" + createdOnColumnName + '\'' +
                ", updatedOnColumnName='" + updatedOnColumnName + '\'' +
                ", sysIdColumnName='" + sysIdColumnName + '\'' +
                ", replicationDateColumn='" + StringUtilsExtension.join(replicationDateColumns, ",") + '\'' +
                '}';
    }
}

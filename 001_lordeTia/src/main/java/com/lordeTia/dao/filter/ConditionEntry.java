/*
 * Holds the fixed set of filterable fields. Each shared static instance pairs a column name, an
 * rbKey string and a ConditionType, and may carry a separate enum name that the serializer writes.
 * ALL lists the entries that can be resolved by column name. A static block indexes ALL into
 * lookupMap under lower-cased column names, and valueOf reads from that map. The instances are
 * shared singletons, so the one mutable field, displayValue, is seen by every holder of the same
 * entry.
 */
package com.lordeTia.dao.filter;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates getters for all fields but a setter only for displayValue, because every other
 * field is final.
 */
@Getter
@Setter
public class ConditionEntry implements LocalizedEnum {

    /**
     * In the three-argument form the column name doubles as the enum name, so this entry
     * serializes with enumName "name".
     */
    public static final ConditionEntry SYNCHRONIZATION_NAME = new ConditionEntry("name", "breadcrumb.filter.name", ConditionType.STRING);
    public static final ConditionEntry STATUS = new ConditionEntry("status", "breadcrumb.filter.status", ConditionType.SELECT);
    public static final ConditionEntry DURATION = new ConditionEntry("lastDuration", "breadcrumb.filter.duration", ConditionType.DURATION);
    public static final ConditionEntry NEXT_RUN = new ConditionEntry("nextStartLong", "breadcrumb.filter.startDate", ConditionType.DATE_TIME);
    public static final ConditionEntry LAST_RUN = new ConditionEntry("lastStartDate", "breadcrumb.filter.endDate", ConditionType.DATE_TIME);
    public static final ConditionEntry ENABLED = new ConditionEntry("enabled", "breadcrumb.filter.enabled", ConditionType.SELECT);
    public static final ConditionEntry MIRROR_TABLE_NAME = new ConditionEntry("mirrortablename", "breadcrumb.filter.mirrorTableName", ConditionType.STRING);
    public static final ConditionEntry MIRROR_FOLDER_NAME = new ConditionEntry("mirrorfoldername", "breadcrumb.filter.mirrorFolderName", ConditionType.STRING);
    public static final ConditionEntry REFERENCE_FIELD_TYPE = new ConditionEntry("referencefieldtype", "breadcrumb.filter.referencefieldtype", ConditionType.SELECT);
    public static final ConditionEntry DELETE_TYPE = new ConditionEntry("deleteType", "breadcrumb.filter.deleteType", ConditionType.SELECT);
    public static final ConditionEntry INCLUDE_INHERITED_COLUMNS = new ConditionEntry("includeinheritedcolumns", "breadcrumb.filter.includeinheritedcolumns", ConditionType.SELECT);
    public static final ConditionEntry AUTO_SCHEMA_UPDATE = new ConditionEntry("autoSchemaUpdate", "breadcrumb.filter.autoSchemaUpdate", ConditionType.SELECT);
    public static final ConditionEntry CREATED_DATE = new ConditionEntry("created", "breadcrumb.filter.createdOn", ConditionType.DATE_TIME);
    public static final ConditionEntry CREATED_BY = new ConditionEntry("createdby", "breadcrumb.filter.createdBy", ConditionType.STRING);
    public static final ConditionEntry UPDATED_DATE = new ConditionEntry("updated", "breadcrumb.filter.updatedOn", ConditionType.DATE_TIME);
    public static final ConditionEntry UPDATED_BY = new ConditionEntry("updatedby", "breadcrumb.filter.updatedBy", ConditionType.STRING);
    public static final ConditionEntry ACTIVITY_LOG_ID = new ConditionEntry("id", "breadcrumb.filter.activityLogId", ConditionType.SELECT);
    public static final ConditionEntry ACTIVITY_TYPE = new ConditionEntry("type", "breadcrumb.filter.activityType", ConditionType.SELECT);
    public static final ConditionEntry INSERTED_COUNT = new ConditionEntry("insertedcount", "breadcrumb.filter.inserted", ConditionType.LONG);
    public static final ConditionEntry UPDATED_COUNT = new ConditionEntry("updatedcount", "breadcrumb.filter.updated", ConditionType.LONG);
    public static final ConditionEntry DELETED_COUNT = new ConditionEntry("deletedcount", "breadcrumb.filter.deleted", ConditionType.LONG);
    public static final ConditionEntry TOTAL_COUNT = new ConditionEntry("total", "breadcrumb.filter.total", ConditionType.LONG);
    public static final ConditionEntry KEY = new ConditionEntry("key", "breadcrumb.filter.key", ConditionType.STRING);
    public static final ConditionEntry WAITING = new ConditionEntry("waiting", "breadcrumb.filter.waiting", ConditionType.STRING);
    public static final ConditionEntry RUNNING = new ConditionEntry("running", "breadcrumb.filter.running", ConditionType.STRING);
    public static final ConditionEntry SYNCHRONIZATION_TYPE = new ConditionEntry("snowtableType", "breadcrumb.filter.type", ConditionType.SELECT);
    public static final ConditionEntry USER_QUERY = new ConditionEntry("snowtableUserquery", "breadcrumb.filter.snowtableUserquery", ConditionType.STRING);
    public static final ConditionEntry SYNCHRONIZATION_INTERVAL = new ConditionEntry("incSchedulerDefinitionType", "breadcrumb.filter.incSchedulerDefinitionType", ConditionType.SELECT);
    public static final ConditionEntry EXECUTION_TYPE = new ConditionEntry("executionType", "breadcrumb.filter.executionType", ConditionType.SELECT);
    public static final ConditionEntry PRIORITY = new ConditionEntry("schedulerPriority", "breadcrumb.filter.schedulerPriority", ConditionType.SELECT);
    public static final ConditionEntry MIRROR_DB = new ConditionEntry("mirrorDb", "breadcrumb.filter.mirrorDatabase", ConditionType.SELECT);
    public static final ConditionEntry USER_SECURITY_REALM = new ConditionEntry("securityRealms", "breadcrumb.filter.securityRealm", ConditionType.SELECT );
    public static final ConditionEntry MIRROR_DATABASE = new ConditionEntry("mirrorDatabase", "breadcrumb.filter.mirrorDatabase", ConditionType.SELECT );
    public static final ConditionEntry TAG = new ConditionEntry("tag", "breadcrumb.filter.tag", ConditionType.SELECT);
    /**
     * In the four-argument form the serializer writes enumName "WORKFLOW", while lookup and
     * matching use the column name "workflow".
     */
    public static final ConditionEntry WORKFLOW = new ConditionEntry("WORKFLOW", "workflow", "breadcrumb.filter.workflow", ConditionType.SELECT);
    /**
     * This entry shares the column name "snowtableType" with SYNCHRONIZATION_TYPE and comes later
     * in ALL, so valueOf("snowtableType") returns this entry.
     */
    public static final ConditionEntry SNOW_ENTITY_DEFINITION_TYPE = new ConditionEntry("snow_entity_definition_type", "snowtableType", "breadcrumb.filter.snowEntityDefinitionType", ConditionType.SELECT);
    public static final ConditionEntry OBJECT_NAME = new ConditionEntry("object_name", "object_name", "breadcrumb.filter.objectName", ConditionType.STRING);
    public static final ConditionEntry FILE_NAME = new ConditionEntry("file_name", "file_name", "breadcrumb.filter.fileName", ConditionType.STRING);
    public static final ConditionEntry UPDATED_ON = new ConditionEntry("updated_on", "sys_updated_on", "breadcrumb.filter.updatedOn", ConditionType.DATE_TIME);
    public static final ConditionEntry CREATED_ON = new ConditionEntry("created_on", "sys_created_on", "breadcrumb.filter.createdOn", ConditionType.DATE_TIME);
    public static final ConditionEntry LAST_SUCCESSFUL_RUN = new ConditionEntry("lastSuccessfulRun", "breadcrumb.filter.lastSuccessfulRun", ConditionType.DATE_TIME);
    public static final ConditionEntry NEWEST_ENTRY = new ConditionEntry("newestEntry", "breadcrumb.filter.newestEntry", ConditionType.DATE_TIME);
    public static final ConditionEntry SIZE = new ConditionEntry("size", "breadcrumb.filter.size", ConditionType.FILE_SIZE);
    public static final ConditionEntry DISPLAY_VALUES = new ConditionEntry("displayValues", "breadcrumb.filter.displayValues", ConditionType.SELECT);
    public static final ConditionEntry ATTACHMENTS = new ConditionEntry("attachments", "breadcrumb.filter.attachments", ConditionType.SELECT);
    public static final ConditionEntry TABLE = new ConditionEntry("table", "breadcrumb.filter.table", ConditionType.SELECT);
    /**
     * This entry shares "sys_updated_on" with UPDATED_ON and follows it in ALL, so
     * valueOf("sys_updated_on") resolves to this entry rather than UPDATED_ON. The same holds for
     * CREATED_ON_QUERY_BUILDER and "sys_created_on".
     */
    public static final ConditionEntry UPDATED_ON_QUERY_BUILDER = new ConditionEntry("sys_updated_on", "sys_updated_on", "breadcrumb.filter.updatedOn", ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME);
    public static final ConditionEntry CREATED_ON_QUERY_BUILDER = new ConditionEntry("sys_created_on", "sys_created_on", "breadcrumb.filter.createdOn", ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME);

    /**
     * The order matters: when two entries share a lower-cased column name, the static block below
     * overwrites the earlier map entry, so the later one wins. Only entries listed here can be
     * found through valueOf. A constant declared above but not listed here is still usable
     * directly.
     */
    public static final ImmutableList<ConditionEntry> ALL = ImmutableList.of(
        SYNCHRONIZATION_NAME, STATUS, DURATION, NEXT_RUN, LAST_RUN, ENABLED, MIRROR_TABLE_NAME, MIRROR_FOLDER_NAME, REFERENCE_FIELD_TYPE, DELETE_TYPE, INCLUDE_INHERITED_COLUMNS, AUTO_SCHEMA_UPDATE,
        CREATED_DATE, CREATED_BY, UPDATED_DATE, UPDATED_BY,
        ACTIVITY_LOG_ID, ACTIVITY_TYPE, INSERTED_COUNT, UPDATED_COUNT, DELETED_COUNT, TOTAL_COUNT, KEY, WAITING, RUNNING,
        WORKFLOW, SYNCHRONIZATION_TYPE, USER_QUERY, SYNCHRONIZATION_INTERVAL, EXECUTION_TYPE, PRIORITY, USER_SECURITY_REALM, MIRROR_DATABASE, TAG, LAST_SUCCESSFUL_RUN, NEWEST_ENTRY, SIZE, DISPLAY_VALUES, ATTACHMENTS, TABLE, SNOW_ENTITY_DEFINITION_TYPE, OBJECT_NAME, FILE_NAME, UPDATED_ON, CREATED_ON,
        UPDATED_ON_QUERY_BUILDER, CREATED_ON_QUERY_BUILDER
        );

    private final String columnName;
    private final String rbKey;
    private final ConditionType type;
    /**
     * This is the name ConditionEntrySerializer writes, and it equals columnName unless the
     * four-argument constructor is used.
     */
    private final String enumName;
    /**
     * Neither constructor sets this field, so it stays null until a caller sets it. Entries are
     * shared statics, so a value set here is visible to every user of that entry.
     */
    private String displayValue;

    public ConditionEntry(String columnName, String rbKey, ConditionType type) {
        this(columnName, columnName, rbKey, type);
    }

    /**
     * enumName comes before columnName in the arguments, so swapping them changes both the
     * serialized name and what valueOf finds.
     */
    public ConditionEntry(String enumName, String columnName, String rbKey, ConditionType type) {
        this.columnName = columnName;
        this.rbKey = rbKey;
        this.type = type;
        this.enumName = enumName;
    }

    @Override
    public String toString() {
        // enumName is left out of this text, and an unset displayValue prints as 'null'.
        return "ConditionEntry{columnName='" + columnName + "', rbKey='" + rbKey + "', type=" + type
                + ", displayValue='" + displayValue + "'}";
    }

    /**
     * The comparison with this entry's column name ignores case. A null argument yields false,
     * because String.equalsIgnoreCase returns false for null.
     */
    public boolean matchesColumnName(String columnName) {
        return getColumnName().equalsIgnoreCase(columnName);
    }

    /**
     * Static initializers run in textual order, so ALL is already built when the block below
     * iterates it. Moving the block above ALL would make it iterate a null list.
     */
    private static final Map<String, ConditionEntry> lookupMap = new HashMap<>();

    static {
        for (ConditionEntry entry : ConditionEntry.ALL) {
            // A later entry with the same lower-cased column name replaces an earlier one; this is
            // why the order of ALL decides lookups.
            lookupMap.put(entry.getColumnName().toLowerCase(), entry);
        }
    }

    /**
     * For example, "LASTDURATION" lowercases to "lastduration" and returns DURATION. An unknown
     * name returns null, and a null argument throws NullPointerException from toLowerCase.
     */
    public static ConditionEntry valueOf(String columnName) {
        return lookupMap.get(columnName.toLowerCase());
    }
}

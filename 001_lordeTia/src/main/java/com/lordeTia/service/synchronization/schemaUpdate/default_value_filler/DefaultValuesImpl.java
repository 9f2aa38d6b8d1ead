/*
 * Works out the default value for each mirror column from the source object's column definitions
 * and returns a map from mirror column to prepared value. Each column is matched by its original
 * name, through nameToSysId, to a table column. Display value columns and dynamic defaults get no
 * source default, while the rest use the table column's default. Every chosen value passes through
 * the record list unmarshaller. A null result can become an empty string for string-typed columns
 * when a property is on and the mirror database uses COPY INTO.
 */
package com.lordeTia.service.synchronization.schemaUpdate.default_value_filler;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.ws.unmarshaller.generic.GenericRecordListUnmarshaller;

import java.sql.JDBCType;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultValuesImpl implements DefaultValues {

  /**
   * Character and text large-object types whose columns may receive "" instead of null. Columns of
   * any other JDBC type keep null.
   */
  private static final ImmutableSet<JDBCType> STRING_JDBC_TYPES = ImmutableSet.of(
      JDBCType.CHAR,
      JDBCType.VARCHAR,
      JDBCType.LONGVARCHAR,
      JDBCType.NCHAR,
      JDBCType.NVARCHAR,
      JDBCType.LONGNVARCHAR,
      JDBCType.CLOB,
      JDBCType.NCLOB);

  private final TaskLogger taskLogger;
  private final GenericRecordListUnmarshaller<RecordList> recordListUnmarshaller;
  private final PropertiesAccessor propertiesAccessor;
  private final MirrorDatabases mirrorDatabases;

  @Autowired
  public DefaultValuesImpl(TaskLogger taskLogger,
                           GenericRecordListUnmarshaller<RecordList> recordListUnmarshaller,
                           PropertiesAccessor propertiesAccessor,
                           MirrorDatabases mirrorDatabases) {
    this.taskLogger = taskLogger;
    this.recordListUnmarshaller = recordListUnmarshaller;
    this.propertiesAccessor = propertiesAccessor;
    this.mirrorDatabases = mirrorDatabases;
  }

  @Override
  public Map<MirrorColumn, Object> figureOut(MirrorColumns mirrorColumns,
                                             Map<String, String> nameToSysId,
                                             AbstractSncObject sncObject,
                                             SynchronizationEntity sync) {

    ReferenceFieldType referenceFieldType = sync.getReferenceFieldType();

    Map<MirrorColumn, Object> defaultValues = new HashMap<>();

    TableColumnList allColumns = sncObject.getAllColumns();

    Map<String, MirrorColumn> mirrorColumnsByOriginalName;

    if (mirrorColumns != null) {
      mirrorColumnsByOriginalName = mirrorColumns.asOriginalNameMap();
    } else {
      mirrorColumnsByOriginalName = Collections.emptyMap();
    }

    // A null column set returns an empty map, and the name map assigned just above is then never
    // used.
    if (mirrorColumns == null) {
      return defaultValues;
    }

    // Looked up once before the loop. It is empty unless the property is on and the database uses
    // COPY INTO, and an empty set disables the empty-string fallback below.
    ColumnsFromDb columnsToFillWithEmptyString = findColumnsToFillWithEmptyString(sync);

    for (MirrorColumn mirrorColumn : mirrorColumns) {

      // Null entries and columns without an original name get no entry in the result map.
      if (mirrorColumn == null || mirrorColumn.getOriginalName() == null) {
        continue;
      }

      String columnName = mirrorColumn.getOriginalName();
      // Here only the "dv_" prefix on the original name marks a display value column.
      boolean isDvColumn = columnName.startsWith("dv_");

      // A name missing from nameToSysId passes null to findBySysId.
      TableColumn tableColumn = allColumns.findBySysId(nameToSysId.get(columnName));

      String defaultValueToSet = null;

      // The branches are tried in order. A missing column, and a dv_ column under SYS_IDS, are
      // skipped with no map entry, while every other branch reaches the put below.
      if (tableColumn == null) {
        taskLogger.log("Did not find a column in ServiceNow: %s", columnName, getClass());
        continue;

      } else if (isDvColumn && tableColumn.hasDisplayValue() && referenceFieldType == ReferenceFieldType.SYS_IDS) {
        // Example: "dv_caller" with a display value and type SYS_IDS is left out of the map
        // entirely.
        taskLogger.logDebug("Ignoring DV column '%s' because reference field type is %s", columnName, referenceFieldType, getClass());
        continue;

      } else if (isDvColumn && tableColumn.hasDisplayValue() && referenceFieldType != ReferenceFieldType.SYS_IDS) {
        // Under any other reference type the dv_ column stays in, and a null default is passed on
        // to prepareValue.
        taskLogger.logDebug("Filling an empty value into DV column '%s'.", columnName, getClass());

      } else if (tableColumn.hasDisplayValue() && referenceFieldType == ReferenceFieldType.DISPLAY_VALUES) {
        // A non-dv column that has a display value also gets a null default when the reference
        // type is DISPLAY_VALUES.
        taskLogger.logDebug("Filling an empty value into DV column '%s'.", columnName, getClass());

      } else if (tableColumn.isDefaultValueDynamic()) {
        // Dynamic defaults are logged and replaced by null, but the column still gets an entry in
        // the map.
        taskLogger.log("Column %s contains dynamic default value which is not supported in LordeTia.", columnName, getClass());

      } else {
        // Only columns that reach this branch use the static default from the source definition.
        defaultValueToSet = tableColumn.getDefaultValue();
      }

      // Every kept column goes through prepareValue, including those with a null default. The
      // final value therefore depends on the unmarshaller and on the sync's mirror database and
      // data format.
      Object valueToSet = recordListUnmarshaller.prepareValue(sncObject.getName(),
          columnName,
          defaultValueToSet,
          mirrorColumns,
          mirrorColumnsByOriginalName,
          sync.getMirrorDbPriorityId(),
          sync.getSnowObject().getDataFormat());

      // The lookup uses the mirror column name, not the original name. With no matching column, or
      // a column of a non-string type, the value stays null.
      if (valueToSet == null && isStringColumn(columnsToFillWithEmptyString.findByName(mirrorColumn.getName()))) {
        valueToSet = "";
      }

      defaultValues.put(mirrorColumn, valueToSet);
      // Logs the source definition's raw default, which can differ from the stored value for
      // display value, dynamic or empty-string cases.
      taskLogger.log("Column: %s, Default value: %s", columnName, tableColumn.getDefaultValue(), getClass());
    }

    return defaultValues;
  }

  // Existing columns of the first mirror table, used only when the property is enabled and the database uses COPY INTO
  private ColumnsFromDb findColumnsToFillWithEmptyString(SynchronizationEntity sync) {
    // The property is read on every call and defaults to false, in which case an empty column set
    // is returned.
    if (!propertiesAccessor.getBooleanProperty("lordeTia.replication.autoSchemaUpdate.fillInEmptyStringAsDefaultValue", false)) {
      return new ColumnsFromDb();
    }

    MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();

    // Databases that do not use COPY INTO also get an empty set, so the fallback never applies to
    // them.
    if (!mirrorDatabaseService.getDatabaseType().usesCopyInto()) {
      return new ColumnsFromDb();
    }

    // When no mirror table exists, an empty set is returned rather than failing.
    return sync.getMirrorTables().stream()
        .map(MirrorTableEntity::getName)
        .filter(mirrorDatabaseService::tableExists)
        .findFirst()
        .map(mirrorDatabaseService::getExistingColumns)
        .orElseGet(ColumnsFromDb::new);
  }

  /**
   * A null column, as when the lookup finds nothing, counts as not a string column.
   */
  private boolean isStringColumn(ColumnFromDb column) {
    return column != null && STRING_JDBC_TYPES.contains(column.getJdbcType());
  }
}

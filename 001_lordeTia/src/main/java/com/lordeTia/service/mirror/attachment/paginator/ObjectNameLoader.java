/*
 * Adds an object_name column to each attachment metadata row, naming the record the attachment
 * belongs to. With the SYS_ID directory naming strategy, the name is the row's table_sys_id.
 * Otherwise the loader fetches the referenced records of the synchronization table through the
 * data provider, using all table_sys_id values of the batch at once, and takes the configured name
 * column, falling back to sys_id. A record that cannot be found becomes "Unknown", and every name
 * is cut to 255 characters.
 */
package com.lordeTia.service.mirror.attachment.paginator;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.synchronization.options.AttachmentsDirNamingStrategy;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.attachment.AttachmentNames;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.HashSet;
import java.util.Set;

public class ObjectNameLoader {

    public static final String UNKNOWN_RECORD_OBJECT_NAME = "Unknown";

    protected final String objectNameColumn;
    private final KeyBasedDataProviderService dataProvider;
    private final SynchronizationTable synchronizationTable;
    private final boolean useSysIdAsFolderName;

    public ObjectNameLoader(String objectNameColumn, KeyBasedDataProviderService dataProvider,
                            SynchronizationTable synchronizationTable, AttachmentNames attachmentNames
    ) {
        // The naming strategy is read once here and fixes which branch addObjectNameColumns takes
        // for the whole life of this loader.
        this.useSysIdAsFolderName = attachmentNames.dirNamingStrategy() == AttachmentsDirNamingStrategy.SYS_ID;
        this.objectNameColumn = objectNameColumn;
        this.dataProvider = dataProvider;
        this.synchronizationTable = synchronizationTable;
    }

    public boolean requiresToMakeServiceNowRequest() {
        // This is true exactly when addObjectNameColumns will query the data provider, which is
        // for every strategy except SYS_ID.
        return !useSysIdAsFolderName;
    }

    // Replaces the columns of metaDataList and adds an "object_name" column to each row.
    public void addObjectNameColumns(Long mirrorDbId, RecordList metaDataList) {
        RecordList mirroredTableData = null;
        if (!useSysIdAsFolderName) {
            MirrorColumns mirrorColumns;
            // Without a name column, only the id column is requested.
            if (objectNameColumn == null) {
                mirrorColumns = MirrorColumns.of(MirrorColumn.getIdColumnDefinition());
            }
            else {
                mirrorColumns = MirrorColumns.of(MirrorColumn.getIdColumnDefinition(), new MirrorColumn(objectNameColumn, objectNameColumn, "string", null));
            }
            // Every table column that is not requested goes into the exclude set; for example,
            // table columns {a, b, c} with requested {a, b} give exclude {c}.
            Set<String> exclude = new HashSet<>(synchronizationTable.getColumns());
            mirrorColumns.getColumnNames().forEach(exclude::remove);
            // One call fetches the rows for all table_sys_id values of the batch, passed as a
            // single CSV, instead of making one request per attachment.
            mirroredTableData = dataProvider.getDataByKeys(
                    mirrorDbId,
                    mirrorColumns,
                    synchronizationTable.getName(),
                    synchronizationTable.getTablesPrefixes(),
                    metaDataList.columnValuesAsCsv("table_sys_id"),
                    metaDataList.size(),
                    new SncEncodedQuery(),
                    exclude,
                    synchronizationTable.getSysColumns(),
                    ReferenceFieldType.SYS_IDS,
                    SncReferenceFieldType.SYS_IDS,
                    ImmutableList.of(),
                    null);
        }
        // The columns are reset only after the fetch above has read the table_sys_id values from
        // metaDataList.
        metaDataList.setColumns(MirrorColumns.getAttachmentDefinitionColumns().getCopy());
        for (RecordRow metaDataRow : metaDataList) {
            String tableSysIdColumnValue = (String) metaDataRow.getRawValue("table_sys_id");
            String objectName;
            if (mirroredTableData != null) {
                // Rows are matched on the sys id column of the first SysColumns entry, and an
                // empty list makes get(0) throw IndexOutOfBoundsException.
                SysColumns sysColumns = synchronizationTable.getSysColumnsList().get(0);
                RecordRow objectNamesRow = mirroredTableData.findRowByColumnValue(sysColumns.getSysIdColumnName(), tableSysIdColumnValue);
                objectName = getObjectName(objectNamesRow);
            }
            else {
                objectName = getObjectName(tableSysIdColumnValue);
            }
            metaDataRow.addColumn("object_name", objectName);
        }
    }

    private String getObjectName(RecordRow objectNamesRow) {
        // No fetched record matched this table_sys_id, so the row gets the "Unknown" name.
        if (objectNamesRow == null) {
            return UNKNOWN_RECORD_OBJECT_NAME;
        }
        String objectName = null;
        if (objectNamesRow.containsColumn(objectNameColumn)) {
            objectName = (String) objectNamesRow.getRawValue(objectNameColumn);
        }
        // The sys_id value is used when the name column is absent or hasText rejects its value.
        if (!StringUtilsExtension.hasText(objectName)) {
            objectName = (String) objectNamesRow.getRawValue("sys_id");
        }
        return postProcessObjectName(objectName);
    }

    private String getObjectName(String objectSysId) {
        // Under the SYS_ID strategy, the referenced record's sys id is itself the name, and a null
        // or empty one yields "Unknown".
        if (objectSysId == null || objectSysId.isEmpty()) {
            return UNKNOWN_RECORD_OBJECT_NAME;
        }
        return postProcessObjectName(objectSysId);
    }

    private static String postProcessObjectName(String objectName) {
        // Names longer than 255 characters keep only their first 255; for example, a 300-character
        // name loses its last 45. Null is returned unchanged.
        if(objectName != null && objectName.length() > 255) {
            objectName = objectName.substring(0, 255);
        }
        return objectName;
    }
}

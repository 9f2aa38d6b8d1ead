/*
 * Holds a fixed table of which data formats each workflow allows per resource type, in preference
 * order. The first entry of each list is treated as the default. getDefault builds on
 * getAvailable, and normalizeDataFormat snaps a chosen format onto the allowed list.
 */
package com.lordeTia.domain.snow;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lordeTia.web.synchronization.ServiceNowResourceType;

public class DataFormats {
    /**
     * REPLICATION, ARCHIVE and BACKUP are the only workflows listed; any other workflow finds no
     * inner map. An empty list, as for ARCHIVE or BACKUP views, means no format is offered.
     */
    private static final ImmutableMap<Workflow, ImmutableMap<ServiceNowResourceType, ImmutableList<DataFormat>>> DATA_FORMATS =
            ImmutableMap.of(Workflow.REPLICATION, ImmutableMap.of(
                    ServiceNowResourceType.TABLE, ImmutableList.of(DataFormat.DATABASE_TABLE, DataFormat.CSV_FILES, DataFormat.PARQUET_FILES),
                    ServiceNowResourceType.VIEW, ImmutableList.of(DataFormat.DATABASE_TABLE, DataFormat.CSV_FILES, DataFormat.PARQUET_FILES),
                    ServiceNowResourceType.ATTACHMENT, ImmutableList.of(DataFormat.FILES)
            ), Workflow.ARCHIVE, ImmutableMap.of(
                    ServiceNowResourceType.TABLE, ImmutableList.of(DataFormat.DATABASE_TABLE, DataFormat.CSV_FILES, DataFormat.PARQUET_FILES),
                    ServiceNowResourceType.VIEW, ImmutableList.of(),
                    ServiceNowResourceType.ATTACHMENT, ImmutableList.of(DataFormat.FILES)
            ), Workflow.BACKUP, ImmutableMap.of(
                    ServiceNowResourceType.TABLE, ImmutableList.of(DataFormat.CSV_FILES_PACKAGE, DataFormat.XML_FILES_PACKAGE),
                    ServiceNowResourceType.VIEW, ImmutableList.of(),
                    ServiceNowResourceType.ATTACHMENT, ImmutableList.of(DataFormat.FILES_PACKAGE)
            ));

    public static DataFormat normalizeDataFormat(final Workflow workflow, final ServiceNowResourceType resourceType, final DataFormat dataFormat) {
        // Without both keys there is nothing to check against, so the input format is returned
        // unchanged.
        if (workflow == null || resourceType == null) {
            return dataFormat;
        }
        final ImmutableMap<ServiceNowResourceType, ImmutableList<DataFormat>> dataFormatsByResourceType = DATA_FORMATS.get(workflow);
        if (dataFormatsByResourceType == null || !dataFormatsByResourceType.containsKey(resourceType)) {
            return dataFormat;
        }
        final ImmutableList<DataFormat> dataFormats = dataFormatsByResourceType.get(resourceType);
        // The format is replaced only when the list is non-empty and lacks it. For example, BACKUP
        // with TABLE and DATABASE_TABLE gives CSV_FILES_PACKAGE, while ARCHIVE with VIEW and any
        // format returns that format.
        return dataFormats != null && !dataFormats.isEmpty() && !dataFormats.contains(dataFormat) ? dataFormats.getFirst() : dataFormat;
    }

    public static ImmutableList<DataFormat> getAvailable(final Workflow workflow, final ServiceNowResourceType resourceType) {
        if (workflow == null) {
            return ImmutableList.of();
        }
        final ImmutableMap<ServiceNowResourceType, ImmutableList<DataFormat>> map = DATA_FORMATS.get(workflow);
        if (map == null) {
            return ImmutableList.of();
        }
        // A null resource type falls back to TABLE, but a type missing from the inner map makes
        // ImmutableMap.get return null rather than an empty list.
        return map.get(resourceType != null ? resourceType : ServiceNowResourceType.TABLE);
    }

    public static DataFormat getDefault(final Workflow workflow, final ServiceNowResourceType resourceType) {
        final ImmutableList<DataFormat> dataFormats = getAvailable(workflow, resourceType);
        // This guards against getAvailable returning null as well as empty, returning null in both
        // cases.
        return dataFormats != null && !dataFormats.isEmpty() ? dataFormats.getFirst() : null;
    }
}

/*
 * Fetches the keys of a table's records through SncService by turning a GetKeys request into a
 * GetRecords call. It builds the mirror columns to fetch (sys_id, plus optional date and id
 * columns), adds ordering to the encoded query, asks the service for records and converts them
 * into Keys using the sys_id, id and date columns.
 */
package com.lordeTia.ws.impl.common;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.impl.soap.marshaller.RecordsToKeysConverter;
import com.lordeTia.ws.requests.SncEncodedQuery;

public class KeysFinder {

    /**
     * Returns a list records of a given record count requested according to the supplied date and id columns.
     */
    public Keys requestKeysWithAdditionalColumns(SncService.GetKeys request, SncService sncService) {
        // First, we need to specify mirror columns
        MirrorColumns.Builder mirrorColumnsBuilder = new MirrorColumns.Builder();

        // The sys_id column is always fetched because the converter at the end reads keys from
        // 'sys_id'.
        mirrorColumnsBuilder.add(MirrorColumn.getIdColumnDefinition());

        if (request.getDateColumnToFetch() != null) {
            MirrorColumn updatedOnMirrorColumn = new MirrorColumn(request.getDateColumnToFetch(), request.getDateColumnToFetch(),
                    "glide_date_time", null);
            mirrorColumnsBuilder.add(updatedOnMirrorColumn);
            // The date column is typed glide_date_time and also registered for calendar
            // conversion.
            mirrorColumnsBuilder.addCalendarConvertedColumn(updatedOnMirrorColumn);
        }

        if (request.getIdColumnToFetch() != null) {
            MirrorColumn idMirrorColumn = new MirrorColumn(request.getIdColumnToFetch(), request.getIdColumnToFetch(),
                    "string", null);
            mirrorColumnsBuilder.add(idMirrorColumn);
        }

        // Ordering is appended to the query returned by getCopy(), not to
        // request.getEncodedQuery() itself.
        SncEncodedQuery encodedQuery = request.getEncodedQuery().getCopy();

        if (request.getOrderBy() != null && !request.getOrderBy().isEmpty()) {
            // Order-by columns are joined with commas, e.g. [sys_updated_on, sys_id] becomes
            // 'sys_updated_on,sys_id', and appended to every subquery.
            encodedQuery.andAppendToAllSubQueries("ORDERBY", StringUtilsExtension.join(request.getOrderBy(), ","));
        }

        // now we execute the request
        MirrorColumns mirrorColumns = mirrorColumnsBuilder.build();
        // Reference fields are requested as sys_ids; the second column list is all request columns
        // minus the mirror column names.
        SncService.GetRecords getRecords = new SncService.GetRecords(request.getMirrorDbId(), request.getTableName(), encodedQuery,
                request.getNumberOfKeys(), ReferenceFieldType.SYS_IDS, SncReferenceFieldType.SYS_IDS,
                mirrorColumns.getOriginalNames(),
                new ArrayListStringStringList(request.getAllColumns())
                        .subtract(mirrorColumns.getColumnNames()),
                null);
        RecordList records = sncService.getRecords(getRecords, mirrorColumns);

        // and finally we need to process the result
        return RecordsToKeysConverter.convert(records, "sys_id", request.getIdColumnToFetch(),
                request.getDateColumnToFetch());
    }

}

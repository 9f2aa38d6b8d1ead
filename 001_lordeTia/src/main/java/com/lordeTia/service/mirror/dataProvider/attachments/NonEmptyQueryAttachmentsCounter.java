/*
 * Counts the attachments of a table whose records must match a non-empty query; requestMaxDate
 * asks for the extra aggregate as well.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;

public interface NonEmptyQueryAttachmentsCounter {

    AggregateResponse count(Long mirrorDbId, String tableName, SncEncodedQuery query, Date since, SysColumns sysColumns, boolean requestMaxDate);
}

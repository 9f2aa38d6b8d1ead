/*
 * Chooses how to count attachments that match a non-empty query on a table; NONE means there is
 * nothing to count.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;

public interface CountingAlgorithmSelector {

    NonEmptyQueryCountingAlgorithm select(Long mirrorDbId, String tableName, SncEncodedQuery query, Date since, SysColumns sysColumns);
}

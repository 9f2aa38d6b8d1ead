/*
 * Routes a request to count the attachments of a table to one of two counters, depending on
 * whether a filter query is present. The AggregateResponse from the chosen counter is returned
 * unchanged, with no merging or post-processing here.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentCounter {

    private final EmptyQueryAttachmentsCounter emptyQueryAttachmentsCounter;
    private final NonEmptyQueryAttachmentsCounter nonEmptyQueryAttachmentsCounter;

    @Autowired
    public AttachmentCounter(
            EmptyQueryAttachmentsCounter emptyQueryAttachmentsCounter,
            NonEmptyQueryAttachmentsCounter nonEmptyQueryAttachmentsCounter) {
        this.emptyQueryAttachmentsCounter = emptyQueryAttachmentsCounter;
        this.nonEmptyQueryAttachmentsCounter = nonEmptyQueryAttachmentsCounter;
    }

    public AggregateResponse count(Long mirrorDbId, String tableName, SncEncodedQuery query, Date since, SysColumns sysColumns, boolean requestMaxDate) {
        // A null query is handled like an empty one, so callers need not build an empty query
        // object. On this path the query and sysColumns are dropped, because the empty-query
        // counter accepts neither; the non-empty path below passes all six arguments through.
        if (query == null || query.isEmpty()) {
            return emptyQueryAttachmentsCounter.count(mirrorDbId, tableName, since, requestMaxDate);
        }
        return nonEmptyQueryAttachmentsCounter.count(mirrorDbId, tableName, query, since, sysColumns, requestMaxDate);
    }
}

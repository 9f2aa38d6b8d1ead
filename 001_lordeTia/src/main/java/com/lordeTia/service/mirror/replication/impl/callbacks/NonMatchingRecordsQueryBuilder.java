/*
 * Builds the query that limits a resumed run's keys-only pass to the unprocessed part of each
 * split range, adding one lower and one upper sys_id bound per range.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.resume.ResumeSplitCtx;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.List;

public class NonMatchingRecordsQueryBuilder {

    public SncEncodedQuery build(final List<ResumeSplitCtx> resumeSplitContexts) {
        final var query = new SncEncodedQuery();
        boolean isFirst = true;
        for (final ResumeSplitCtx resumeSplitContext : resumeSplitContexts) {
            final Range<String> range = resumeSplitContext.getRange();
            final LastSysIds lastSysIds = resumeSplitContext.getLastSuccessfulSysIds();
            // The last successful id becomes an exclusive lower bound only if it sorts below the
            // range's upper end as a string; otherwise the whole range is asked for from its
            // inclusive lower end. E.g. range [a0, f9] with last id c5 gives sys_id>c5 and
            // sys_id<=f9.
            if (lastSysIds != null && lastSysIds.toString().compareTo(range.upperEndpoint()) < 0) {
                andAppend(query, "sys_id>" + lastSysIds, isFirst);
            } else {
                andAppend(query, "sys_id>=" + range.lowerEndpoint(), isFirst);
            }
            query.andAppend("sys_id<=" + range.upperEndpoint());
            isFirst = false;
        }

        return query;
    }

    /**
     * Only the first range's lower bound is joined with andAppend; every later range opens with
     * andNewQueryAppend, and its upper bound then follows with andAppend.
     */
    private void andAppend(final SncEncodedQuery query, final String toAppend, final boolean isFirst) {
        if (isFirst) {
            query.andAppend(toAppend);
        } else {
            query.andNewQueryAppend(toAppend);
        }
    }
}

/*
 * In display-values sync mode, narrows the columns of a records request and asks for both
 * reference forms. In every other mode the request is returned unchanged, and responses are always
 * passed through as they are.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.RecordsRequestImpl;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;

import org.springframework.stereotype.Component;

@Component
public class RecordsRequestAdapterImpl implements RecordsRequestAdapter {

    @Override
    public RecordsRequest adapt(final RecordsRequest req, MirrorJobData jobData) {
        // Other modes return the very same request object, not a copy.
        if (jobData.getSyncStart().getMode() != SyncStart.Mode.DISPLAY_VALUES) return req;

        // Works on a copy, so the original request's columns stay untouched.
        MirrorColumns mirrorColumns = req.getMirrorColumns().getCopy();
        // With BOTH, sys_id, reference columns and names starting with dv_ survive. For example,
        // from sys_id, short_description, dv_assigned_to and a reference column assigned_to, only
        // short_description is removed.
        if (req.getReferenceFieldType() == ReferenceFieldType.BOTH) {
            mirrorColumns.removeIf(c -> {
                if ("sys_id".equals(c.getName())) return false;
                if (c.isReferenceColumn()) return false;
                if (c.getName().startsWith("dv_")) return false;
                return true;
            });
        } else {
            // Otherwise only sys_id and columns that hold a display value survive.
            mirrorColumns.removeIf(c -> {
                if ("sys_id".equals(c.getName())) return false;
                if (c.isHoldsDisplayValue()) return false;
                return true;
            });
        }

        // Every other field is copied from the original request. Only the columns and the
        // ServiceNow reference field type, forced to BOTH, differ.
        return new RecordsRequestImpl(req.getMirrorDbId(), req.getDataFormat().orElse(null),
            req.getSyncTable(), req.getSysIds(), req.getRecordsPage(), req.getEncodedQuery(), req.getReferenceFieldType(),
            SncReferenceFieldType.BOTH, mirrorColumns, req.getDataProviderService(), req.getLastSysIds(), req.getSince(),
            req.getRange(), req.getFloatingRange());
    }

    @Override
    public RecordList adaptResponse(RecordsRequest req, RecordList records, MirrorJobData jobData) {
        return records;
    }
}

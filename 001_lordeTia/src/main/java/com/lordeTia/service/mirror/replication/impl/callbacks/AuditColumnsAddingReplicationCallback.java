/*
 * Adds created-on and updated-on audit values to each loaded page of a non-incremental view sync.
 * The mirror database chosen by the sync's priority id supplies the current date. The same value
 * goes into both audit columns, so they match on every page.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.CurrentDateProvider;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Deprecated
@Component
public class AuditColumnsAddingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        MirrorJobData jobData = ctx.getJobData();
        // audit columns are added only for views that are not incremental
        if(jobData.getSync().isViewType() && !jobData.getSync().isIncrementalView()) {

            final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId());
            CurrentDateProvider currentDateProvider = mirrorDatabaseWrapper.currentDateProvider();

            // The date is taken before the audit columns are added, so the provider sees only the
            // page's own columns.
            Object currentDate = currentDateProvider.getCurrentDate(records.getColumns());

            // created and updated audit columns both get the current date of the mirror database
            setAuditValueForColumn(
                records,
                MirrorColumn.getCreatedOnAuditColumn(auditColumnsConfig),
                currentDate
            );

            setAuditValueForColumn(
                records,
                MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig),
                currentDate
            );
        }
    }

    /**
     * Both steps are needed per column: the column joins the page's column list so the target
     * knows it, and its value is set under its name for the records.
     */
    private void setAuditValueForColumn(RecordList records, MirrorColumn column, Object dateValue) {
        records.getColumns().add(column);
        records.addColumn(column.getName(), dateValue);
    }
}

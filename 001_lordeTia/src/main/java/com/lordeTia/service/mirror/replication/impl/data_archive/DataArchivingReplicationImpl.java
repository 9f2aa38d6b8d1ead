/*
 * Records-by-records replication of archived data whose only change to the inherited flow is the
 * data query. Constructor arguments other than the SNC service and archiving plugin go to the
 * parent unchanged. tweakDataQuery builds a new encoded query from the given one and appends
 * filters chosen by the archiving plugin's algorithm, so that only records with an empty restored
 * marker are requested.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplication;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataArchivingReplicationImpl extends RecordsByRecordsReplication<RecordsByRecordsReplicationContext> implements DataArchiveReplication<RecordsByRecordsReplicationContext> {

    private final SncService sncService;

    private final DataArchivingPlugin dataArchivingPlugin;

    @Autowired
    public DataArchivingReplicationImpl(SyncRunInterruptionChecker interruptionChecker, TaskLogger taskLogger, AsyncJobCancelSupport asyncJobCancelSupport, RecordsProvider recordsProvider, SncService sncService, DataArchivingPlugin dataArchivingPlugin) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport, recordsProvider);
        this.sncService = sncService;
        this.dataArchivingPlugin = dataArchivingPlugin;
    }

    @Override
    protected SncEncodedQuery tweakDataQuery(SncEncodedQuery encodedQuery, RecordsByRecordsReplicationContext ctx) {
        // Under the AR algorithm a single condition is appended, sys_archive_restoredISEMPTY, and
        // no table filter is added.
        if (dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR) {
            SncEncodedQuery tweakedQuery = new SncEncodedQuery(encodedQuery);
            tweakedQuery.andAppend("sys_archive_restoredISEMPTY");
            return tweakedQuery;
        } else {
            // Any other algorithm needs the delete dependencies of the job's SNC table. They are
            // joined with commas into a from_tableIN term, followed by restoredISEMPTY. For
            // dependencies t1 and t2 the appended terms are from_tableINt1,t2 and restoredISEMPTY.
            SncTable sncTable = ctx.getJobData().getSncTable();
            List<String> tables = new ArrayList<>(sncService.getDeleteDependencies(sncTable.getName()));
            SncEncodedQuery tweakedQuery = new SncEncodedQuery(encodedQuery);
            tweakedQuery.andAppend("from_tableIN" + StringUtilsExtension.join(tables, ","));
            tweakedQuery.andAppend("restoredISEMPTY");
            return tweakedQuery;
        }
    }
}

/*
 * Records provider that fetches only the records missing from the mirror database. The
 * three-argument getAndStoreRecords subtracts the sys ids the mirror database already holds and
 * returns an empty list when none remain. Otherwise it delegates the narrowed request to
 * RecordsProviderImpl. The four-argument overload always throws.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.RecordsProviderImpl;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExistingRecordsIgnoringRecordsProvider extends RecordsProviderImpl {

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public <C extends ReplicationContext> RecordList getAndStoreRecords(RecordsRequest req, C ctx, ReplicationCallback<C> callback) {
        // Working set of requested sys ids; as a new HashSet it drops duplicates, and the removals
        // below leave the request's own set untouched.
        Set<String> notExistingSysIds = new HashSet<>(req.getSysIds());
        // Sys ids already in the mirror database table are left out. A mirror without a database
        // keeps them all.
        MirrorDatabaseWrapper mirrorDatabase = mirrorDatabases.findByMirrorDbId(req.getMirrorDbId());
        if (mirrorDatabase.getMirrorDbConfiguration().usesDatabase()) {
            SysColumns sysColumns = ctx.getJobData().getSncTable().getMainTable().getSysColumns();
            // The sys_id column name comes from the job's main table and is looked up by original
            // name among the request's mirror columns. A one-column RecordList of the candidate
            // ids is then built for the existence check against the migration's upsert target.
            MirrorColumn sysIdMirrorColumn = req.getMirrorColumns().getCopy().findColumnByOriginalName(sysColumns.getSysIdColumnName());
            RecordList requested = new RecordList(MirrorColumns.of(sysIdMirrorColumn), sysColumns.getSysIdColumnName(), notExistingSysIds);
            // For requested ids {a, b, c} with b already stored, the working set becomes {a, c}.
            notExistingSysIds.removeAll(mirrorDatabase.getMirrorDatabaseService().getExistingSysIds(
                    ctx.getSourceAndTarget().getMigration().getTargetNameForUpsertDuringMigration(), requested, sysColumns));
        }
        // When every requested record exists already, nothing is fetched from ServiceNow.
        if (notExistingSysIds.isEmpty()) {
            // Returns before the parent runs, so the callback is not invoked for this request
            // either.
            return new RecordList();
        }
        // The wrapper replaces only the sys ids with the remaining ones; every other request
        // property still comes from req.
        return super.getAndStoreRecords(new DataArchiveRecordsRequest(req, notExistingSysIds), ctx, callback);
    }

    /**
     * The consumer-based overload is rejected with a LordeTiaException on every call.
     */
    @Override
    public <C extends ReplicationContext> LastSysIds getAndStoreRecords(RecordsRequest req, C ctx, ReplicationCallback<C> callback, Consumer<RecordList> responseConsumer) {
        throw new LordeTiaException("Not supported.");
    }
}

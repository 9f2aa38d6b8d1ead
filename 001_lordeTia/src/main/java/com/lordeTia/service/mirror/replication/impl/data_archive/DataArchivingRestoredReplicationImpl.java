/*
 * Replication of records restored from the data archive, built on the upserted
 * get-keys/get-records flow. tweakKeyDataQuery narrows the key queries, and keys may carry extra
 * columns under the SYS_ARCHIVE_LOG algorithm. createRecordsRequest turns each key partition into
 * a list of ids before handing it to the parent. Records are then fetched through the injected
 * existing-records-ignoring provider, so ids already present in the mirror database are not
 * fetched again. Whether the archiving plugin reports the AR algorithm decides which id, table
 * name and filter are used.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Key;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.KeysRequest;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.UpsertedGetKeysGetRecordsReplicationImpl;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DataArchivingRestoredReplicationImpl extends UpsertedGetKeysGetRecordsReplicationImpl<GetKeysGetRecordsReplicationContext> implements DataArchiveRestoredReplication<GetKeysGetRecordsReplicationContext> {

    private final SncService sncService;

    private final RecordsProvider existingRecordsIgnoringRecordsProvider;

    private final DataArchivingPlugin dataArchivingPlugin;

    @Autowired
    public DataArchivingRestoredReplicationImpl(SyncRunInterruptionChecker interruptionChecker, TaskLogger taskLogger, AsyncJobCancelSupport asyncJobCancelSupport, KeysProvider keysProvider, RecordsProvider recordsProvider, SncService sncService, @Qualifier("existingRecordsIgnoringRecordsProvider") RecordsProvider existingRecordsIgnoringRecordsProvider, DataArchivingPlugin dataArchivingPlugin) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport, keysProvider, recordsProvider);
        this.sncService = sncService;
        this.existingRecordsIgnoringRecordsProvider = existingRecordsIgnoringRecordsProvider;
        this.dataArchivingPlugin = dataArchivingPlugin;
    }

    /**
     * Only the SYS_ARCHIVE_LOG algorithm requests extra key columns, built from the keys table's
     * columns; every other algorithm, AR included, uses the inherited
     * DEFAULT_INCLUDE_ANOTHER_COLUMNS.
     */
    @Override
    protected KeysRequest.IncludedAnotherColumns getIncludeAnotherColumns(GetKeysGetRecordsReplicationContext ctx) {
        if (dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.SYS_ARCHIVE_LOG) {
            return new KeysRequest.IncludeAnotherColumnsImpl(false, true, ctx.getKeysTable().getColumns());
        } else {
            return DEFAULT_INCLUDE_ANOTHER_COLUMNS;
        }
    }

    /**
     * Rebuilds the partition so that it holds the id the current algorithm needs: each key's sysId
     * under AR, otherwise its id. For example, a key with sysId s1 and id a1 contributes a1 under
     * a non-AR algorithm. A key lacking that value fails Spring's Assert.notNull with an
     * IllegalArgumentException naming the column and the table, which is the main table under AR
     * and sys_archive_log otherwise.
     */
    @Override
    protected RecordsRequest createRecordsRequest(Range<String> range, GetKeysGetRecordsReplicationContext ctx, MirrorJobData jobData, Keys partition, RecordsPage recordsPage) {
        // Sized from the partition count, narrowed to int, so the list need not grow while keys
        // are added.
        List<String> ids = new ArrayList<>(partition.getCount().intValue());
        for (Key key : partition) {
            String idColumnName = dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR ? "sys_id" : "id";
            String targetTableName = dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR ? jobData.getSncTable().getMainTable().getName() : "sys_archive_log";
            String id = dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR ? key.sysId() : key.id();
            Assert.notNull(id, StringUtilsExtension.capitalize(idColumnName) + " column is null. Do you have permission to read '" + idColumnName + "' column from '" + targetTableName + "' table?");
            ids.add(id);
        }
        // The parent receives these collected ids, not the original partition.
        Keys keys = Keys.fromSysIdCollection(ids);

        return super.createRecordsRequest(range, ctx, jobData, keys, recordsPage);
    }

    /**
     * Under AR the key query is rebuilt and passed to the parent without extra terms. Otherwise a
     * from_tableIN term lists the delete dependencies of the synchronization table, looked up by
     * its name, and the parent's own tweak is then applied on top.
     */
    @Override
    protected SncEncodedQuery tweakKeyDataQuery(SncEncodedQuery encodedQuery, GetKeysGetRecordsReplicationContext ctx) {
        if (dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR) {
            SncEncodedQuery tweakedQuery = new SncEncodedQuery(encodedQuery);
            return super.tweakKeyDataQuery(tweakedQuery, ctx);
        } else {
            String tableName = ctx.getSourceAndTarget().getSynchronizationTable().getName();
            List<String> tables = new ArrayList<>(sncService.getDeleteDependencies(tableName));
            SncEncodedQuery tweakedQuery = new SncEncodedQuery(encodedQuery);
            tweakedQuery.andAppend("from_tableIN" + StringUtilsExtension.join(tables, ","));
            return super.tweakKeyDataQuery(tweakedQuery, ctx);
        }
    }

    /**
     * Ignores the context and always returns the bean qualified
     * existingRecordsIgnoringRecordsProvider. Under Spring's default bean naming that is
     * ExistingRecordsIgnoringRecordsProvider, in place of the provider given to the parent
     * constructor.
     */
    @Override
    public RecordsProvider getRecordsProvider(GetKeysGetRecordsReplicationContext ctx) {
        return existingRecordsIgnoringRecordsProvider;
    }
}

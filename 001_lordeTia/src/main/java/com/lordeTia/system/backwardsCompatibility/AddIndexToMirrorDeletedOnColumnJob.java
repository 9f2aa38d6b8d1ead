/*
 * Quartz job that makes sure the audit deleted-on column of every mirrored table has an index. It
 * pulls its services from the Spring application context found through the job context and groups
 * tables by mirror database. It skips any database whose dialect reports no index support. For
 * each remaining table it creates a single-column index only when the column has none.
 * @DisallowConcurrentExecution keeps Quartz from running two executions of the same job detail at
 * once.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.lordeTia.dao.dto.MirrorTableIdAndName;
import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.QuartzUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class AddIndexToMirrorDeletedOnColumnJob implements Job {

    private static final Logger logger = LoggerFactory.getLogger(AddIndexToMirrorDeletedOnColumnJob.class);


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        // Beans are looked up by type from the application context each time the job runs.
        SynchronizationService synchronizationService = QuartzUtils.getApplicationContext(context).getBean(SynchronizationService.class);
        MirrorDatabases mirrorDatabases = QuartzUtils.getApplicationContext(context).getBean(MirrorDatabases.class);
        AuditColumnsConfig auditColumnsConfig = QuartzUtils.getApplicationContext(context).getBean(AuditColumnsConfig.class);
        IndexReplicationFeature indexReplicationFeature = QuartzUtils.getApplicationContext(context).getBean(IndexReplicationFeature.class);


        Map<Long, List<MirrorTableIdAndName>> mirrorDbIdTablesMap = synchronizationService.groupTablesByMirrorDbId();

        mirrorDbIdTablesMap.forEach((mirrorDbId, tables) -> {
            logger.info("Processing mirror database ID: {}", mirrorDbId);
            MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
            MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();

            // This return leaves only the lambda for the current database, so the remaining
            // databases are still processed.
            if (!mirrorDatabaseWrapper.getDialect().getCapabilities().indexSupport().isSupported()) {
                logger.info("{} does not support indexes. Nothing to do.", mirrorDatabaseService.getDatabaseType().getCode());
                return;
            }

            // One-element array used as a counter the lambda can increment. It gives 1-based
            // progress, such as 1/5 for the first of five tables, and restarts at 0 for each
            // database.
            int[] i = {0};
            tables.forEach(table -> createIndexIfNotExists(table, mirrorDatabaseService, auditColumnsConfig.getDeletedOnColumnName(), indexReplicationFeature.getIndexNamePrefix(), ++i[0], tables.size()));
        });

        logger.info("Finished.");
    }

    private void createIndexIfNotExists(MirrorTableIdAndName table, MirrorDatabaseService mirrorDatabaseService, String mirrorDeletedOnColumnName, String indexNamePrefix, int i, int total) {

        // Only create the index when the column has none yet.
        if (mirrorDatabaseService.isColumnWithoutIndex(table.name(), mirrorDeletedOnColumnName)) {
            logger.info("{}/{} Index does not exist on table {} column '{}'.", i, total, table.name(), mirrorDeletedOnColumnName);
            createIndex(table, mirrorDeletedOnColumnName, mirrorDatabaseService, indexNamePrefix);

        } else {
            logger.info("{}/{} No need to create and index on: {}.", i, total, table.name());
        }
    }

    private void createIndex(MirrorTableIdAndName table, String mirrorDeletedOnColumnName, MirrorDatabaseService mirrorDatabaseService, String indexNamePrefix) {
        // The index name is prefix, then column, then "_" and the table id. For example, prefix
        // idx_, column deleted_on and id 7 give idx_deleted_on_7, so tables with different ids get
        // distinct names.
        String indexName = String.format("%s%s_%s", indexNamePrefix, mirrorDeletedOnColumnName, table.id());
        mirrorDatabaseService.createIndexes(table.name(), Indexes.of(new Index(indexName, Collections.singletonList(mirrorDeletedOnColumnName))));
        logger.info("Index '{}' created successfully.", indexName);
    }

}

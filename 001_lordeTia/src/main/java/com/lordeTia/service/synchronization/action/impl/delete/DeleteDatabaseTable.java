/*
 * Drops a synchronization's tables in its priority mirror database, running each drop as DDL
 * through that database's TransactionalRunner. The drop logic comes from the sync settings service
 * that Strategy resolves for the sync. Mirror tables are dropped only when all related data is to
 * go, and temporary tables are dropped after that on both paths. Any failure is logged and
 * swallowed, so the caller never sees an exception from here.
 */
package com.lordeTia.service.synchronization.action.impl.delete;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.TransactionalRunner;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.action.impl.DeleteSynchronizationActionContext;
import com.lordeTia.service.synchronization.log.SynchronizationLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteDatabaseTable implements Delete {

   private final Logger logger = LoggerFactory.getLogger(this.getClass());

   @Autowired
   private Strategy strategy;

   @Autowired
   protected SynchronizationLogger syncLogger;

   @Autowired
   private MirrorDatabases mirrorDatabases;

   @Override
   public void delete(final SynchronizationEntity sync, final DeleteSynchronizationActionContext deleteSyncContext) {
      try {
         final TransactionalRunner mirrorDbTransactionalRunner = this.mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getTransactionalRunner();

         if (deleteSyncContext.isDeleteAllRelatedData()) {
            this.syncLogger.info(this.logger, "Deleting a table from mirror DB.", sync.getId());
            // Mirror tables are dropped in their own runDDL call, before the temporary tables, and
            // only for a full delete.
            mirrorDbTransactionalRunner.runDDL(() -> this.strategy.findSyncSettingsService(sync).dropMirrorTables(sync));
         }
         mirrorDbTransactionalRunner.runDDL(() -> this.strategy.findSyncSettingsService(sync).dropTemporaryTables(sync));
      } catch (Exception e) {
         this.logger.info("Failed to delete data from mirror table or clean activity logs while removing a synchronization.", e);
      }
   }
}

/*
 * Sends table cache operations to a cache chosen per synchronization run. init creates a fresh
 * cache for a sync ID when per-sync caching is enabled or the sync's replication config uses
 * intermediary files, and cleanup removes that cache. Each operation reads the current job's sync
 * ID from MirrorJobDataHolder and delegates to that sync's cache. It falls back to one shared
 * no-op cache when there is no job, no sync ID or no registered cache. So init must run for a sync
 * before its operations reach a real cache.
 */
package com.lordeTia.mirrordb_impl;

import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbTableCache;
import com.lordeTia.mirrordb.MirrorDbTableCacheImpl;
import com.lordeTia.mirrordb.MirrorDbTableCacheNoop;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MirrorDbTableCachePerSync implements MirrorDbTableCache, MirrorDbTableCacheInitializer {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * One cache per sync ID. The map is concurrent so that init, cleanup and lookups for different
     * syncs can run at the same time.
     */
    private final Map<Long, MirrorDbTableCache> caches = new ConcurrentHashMap<>();
    private static final MirrorDbTableCache NOOP_CACHE = new MirrorDbTableCacheNoop();
    private final MirrorJobDataHolder mirrorJobDataHolder;
    /**
     * Defaults to empty text, which Boolean.parseBoolean reads as false.
     */
    @Value("${lordeTia.replication.mirrorDb.cacheMetadataPerSync:}")
    private String cacheEnabled;
    private final MirrorDatabases mirrorDatabases;

    @Autowired
    public MirrorDbTableCachePerSync(
            MirrorJobDataHolder mirrorJobDataHolder,
            MirrorDatabases mirrorDatabases) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
        this.mirrorDatabases = mirrorDatabases;
    }

    @Override
    public void init(Long syncId) {
        // When the property is true, short-circuit evaluation skips the findBySyncId call
        // entirely.
        if (Boolean.parseBoolean(cacheEnabled) ||
                mirrorDatabases.findBySyncId(syncId).getReplicationConfig().useIntermediaryFiles()) {
            // put replaces any cache already held for this sync ID with an empty one. A null sync
            // ID that reaches here throws, because ConcurrentHashMap rejects null keys.
            caches.put(syncId, new MirrorDbTableCacheImpl());
        }
    }

    @Override
    public void cleanup(Long syncId) {
        // The null check keeps ConcurrentHashMap.remove from throwing NullPointerException.
        if (syncId == null) {
            logger.warn("Synchronization ID is empty! Cannot clean MirrorDbTable cache.");
            return;
        }

        caches.remove(syncId);
    }

    private MirrorDbTableCache getCache() {
        Optional<MirrorJobData> jobDataOptional = mirrorJobDataHolder.getOptional();
        if (jobDataOptional.isPresent() && jobDataOptional.get().getSyncId() != null) {
            // A sync whose init registered no cache also falls back to the no-op cache.
            return caches.getOrDefault(jobDataOptional.get().getSyncId(), NOOP_CACHE);
        }

        // Without job data carrying a sync ID, the NOOP cache is used
        return NOOP_CACHE;
    }

    @Override
    public void createTable(String tableName, Runnable body) {
        // Each operation looks up its cache again, so the result depends on the job data held by
        // the current caller at that moment.
        getCache().createTable(tableName, body);
    }

    @Override
    public void deleteTable(String tableName, Runnable body) {
        getCache().deleteTable(tableName, body);
    }

    @Override
    public void renameTable(String oldTableName, String newTableName, Runnable body) {
        getCache().renameTable(oldTableName, newTableName, body);
    }

    @Override
    public boolean exists(String schemaTableName, Supplier<Boolean> supplier) {
        return getCache().exists(schemaTableName, supplier);
    }

    @Override
    public ColumnsFromDb getColumns(String schemaTableName, Supplier<ColumnsFromDb> supplier) {
        return getCache().getColumns(schemaTableName, supplier);
    }

    @Override
    public void alterColumns(String tableName, Runnable body) {
        getCache().alterColumns(tableName, body);
    }
}

/*
 * Builds flat keys that start with the sync id and an underscore, adds a kind marker such as tmp_
 * or deleted_, and parses the sync id back from the start of a file name. Data files use the bare
 * common prefix, and all three backup kinds share one backup_ prefix. Table names are not part of
 * these keys, so extractTableName is always empty.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import java.util.Optional;

/**
 *
 * Results in prefixes like:
 *
 * 123_
 * 123_tmp_
 * 123_archived_
 * 123_deleted_
 */
public class CloudDataFileNamingInternal implements CloudDataFileNaming {

    private final StoragePath storagePath;

    public CloudDataFileNamingInternal() {
        this(new StoragePathNoop());
    }

    public CloudDataFileNamingInternal(StoragePath storagePath) {
        this.storagePath = storagePath;
    }

    @Override
    public String getCommonPrefix(SyncInfo syncInfo) {
        // Only syncId is used, so the table name and type have no effect on these keys.
        return syncInfo.syncId() + "_";
    }

    @Override
    public String getDataFilePrefix(SyncInfo syncInfo) {
        // Data files carry no marker, so "123_" is also a string prefix of "123_tmp_" and of the
        // other kind prefixes of the same sync.
        return getCommonPrefix(syncInfo);
    }

    @Override
    public String getTmpFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "tmp_";
    }

    @Override
    public String getDeletedFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "deleted_";
    }

    @Override
    public String getArchivedFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "archived_";
    }

    @Override
    public String getDataBackupFilePrefix(SyncInfo syncInfo) {
        // Backup kinds are not told apart: data, deleted and archived backups of sync 123 all
        // start with "123_backup_".
        return getCommonPrefix(syncInfo) + "backup_";
    }

    @Override
    public String getDeletedBackupFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "backup_";
    }

    @Override
    public String getArchivedBackupFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "backup_";
    }

    @Override
    public boolean containsSyncId() {
        return true;
    }

    @Override
    public Optional<Long> extractSyncId(String fileName) {
        if (fileName == null) {
            return Optional.empty();
        }
        // Reads the digits before the first underscore, so "123_tmp_x" gives 123. A name with no
        // underscore, or with a non-numeric start such as "tmp_x", gives empty.
        int underscoreIdx = fileName.indexOf('_');
        if (underscoreIdx == -1) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.valueOf(fileName.substring(0, underscoreIdx)));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<String> extractTableName(String fileName) {
        return Optional.empty();
    }

    @Override
    public Optional<StoragePath> storagePath() {
        return Optional.ofNullable(storagePath);
    }
}

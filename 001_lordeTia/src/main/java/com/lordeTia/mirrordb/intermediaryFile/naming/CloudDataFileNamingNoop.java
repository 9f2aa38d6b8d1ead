/*
 * Naming that adds nothing: every prefix is the empty string, and no sync id, table name or
 * storage path is extracted or supplied.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import java.util.Optional;

public class CloudDataFileNamingNoop implements CloudDataFileNaming {

    @Override
    public String getCommonPrefix(SyncInfo syncInfo) {
        // Prepending any of these empty prefixes leaves a file name unchanged.
        return "";
    }

    @Override
    public String getDataFilePrefix(SyncInfo syncInfo) {
        return "";
    }

    @Override
    public String getTmpFilePrefix(SyncInfo syncInfo) {
        return "";
    }

    @Override
    public String getDeletedFilePrefix(SyncInfo syncInfo) {
        return "";
    }

    @Override
    public String getArchivedFilePrefix(SyncInfo syncInfo) {
        return "";
    }

    @Override
    public String getDataBackupFilePrefix(SyncInfo syncInfo) {
        return "";
    }

    @Override
    public String getDeletedBackupFilePrefix(SyncInfo syncInfo) {
        return "";
    }

    @Override
    public String getArchivedBackupFilePrefix(SyncInfo syncInfo) {
        return "";
    }

    @Override
    public boolean containsSyncId() {
        // False, which matches extractSyncId always returning empty.
        return false;
    }

    @Override
    public Optional<Long> extractSyncId(String fileName) {
        return Optional.empty();
    }

    @Override
    public Optional<String> extractTableName(String fileName) {
        return Optional.empty();
    }

    @Override
    public Optional<StoragePath> storagePath() {
        // The other two namings fall back to StoragePathNoop, but this one has no storage path at
        // all.
        return Optional.empty();
    }
}

/*
 * Declares how object-store key prefixes are built for a sync's data, temporary, deleted and
 * archived files and their backups, and how a sync id or table name is read back from a file name.
 * Each prefix method takes a SyncInfo, and an implementation decides which of its fields to use.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import java.util.Optional;

public interface CloudDataFileNaming {
    public static final String BEAN_NAME = "embeddedCloudDataFileNaming";
    String getCommonPrefix(SyncInfo syncInfo);
    String getDataFilePrefix(SyncInfo syncInfo);
    String getTmpFilePrefix(SyncInfo syncInfo);
    String getDeletedFilePrefix(SyncInfo syncInfo);
    String getArchivedFilePrefix(SyncInfo syncInfo);

    String getDataBackupFilePrefix(SyncInfo syncInfo);
    String getDeletedBackupFilePrefix(SyncInfo syncInfo);
    String getArchivedBackupFilePrefix(SyncInfo syncInfo);

    boolean containsSyncId();
    Optional<Long> extractSyncId(String fileName);
    Optional<String> extractTableName(String fileName);
    Optional<StoragePath> storagePath();

    public record SyncInfo(Long syncId,
                           String tableName,
                           SnowEntityDefinitionType type) {}
}

/*
 * Builds folder-style keys from an optional per-type prefix, the table name and a fixed subfolder
 * for each file kind, and reads the table name back from such keys. Every prefix getter goes
 * through getCommonPrefix, so a type prefix set in the constructor applies to all kinds. Sync ids
 * are not part of these keys, so containsSyncId is false and extractSyncId is always empty.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 *
 * Results in prefixes like:
 *
 * <type-prefix><table-name>/data/
 * <type-prefix><table-name>/tmp/
 * <type-prefix><table-name>/archived/
 * <type-prefix><table-name>/deleted/
 */
public class CloudDataFileNamingFolders implements CloudDataFileNaming {

    /**
     * Prefix for each entity type, with slashes normalized at construction. A type missing from
     * the map gets no prefix.
     */
    private final Map<SnowEntityDefinitionType, String> prefix;
    private final StoragePath storagePath;

    public CloudDataFileNamingFolders(Map<SnowEntityDefinitionType, String> prefix, StoragePath storagePath) {
        // Backslashes become forward slashes, so both prefix building and extractTableName compare
        // against slash-separated text. A null map value makes construction throw.
        this.prefix = prefix.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().replace("\\", "/")));
        this.storagePath = storagePath;
    }

    public CloudDataFileNamingFolders() {
        this(new StoragePathNoop());
    }

    /**
     * With an empty prefix map, every common prefix is just the table name plus a slash, such as
     * "incident/".
     */
    public CloudDataFileNamingFolders(StoragePath storagePath) {
        this.prefix = Map.of();
        this.storagePath = storagePath;
    }

    @Override
    public String getCommonPrefix(SyncInfo syncInfo) {
        // With prefix "snow/" for the type and table "incident", this gives "snow/incident/", and
        // getDataFilePrefix then gives "snow/incident/data/".
        var prefix = this.prefix.getOrDefault(syncInfo.type(), "");
        return prefix + syncInfo.tableName() + "/";
    }

    @Override
    public String getDataFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "data/";
    }

    @Override
    public String getTmpFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "tmp/";
    }

    @Override
    public String getDeletedFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "deleted/";
    }

    @Override
    public String getArchivedFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "archived/";
    }

    @Override
    public String getDataBackupFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "backup_data/";
    }

    @Override
    public String getDeletedBackupFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "backup_deleted/";
    }

    @Override
    public String getArchivedBackupFilePrefix(SyncInfo syncInfo) {
        return getCommonPrefix(syncInfo) + "backup_archived/";
    }

    @Override
    public boolean containsSyncId() {
        return false;
    }

    @Override
    public Optional<Long> extractSyncId(String fileName) {
        return Optional.empty();
    }

    /**
     * After any configured type prefix, the table name is the text before the next slash:
     * "incident/data/f.csv" gives "incident". A null name or one with no slash gives empty.
     */
    @Override
    public Optional<String> extractTableName(String fileName) {
        if (fileName == null) {
            return Optional.empty();
        }
        String name = fileName;
        for (String p : prefix.values()) {
            // Keeps the longest matching non-empty prefix, because a later match replaces the name
            // only if it leaves a shorter remainder. With prefixes "a/" and "a/b/", the key
            // "a/b/t/data/x" leaves "t/data/x" in either loop order.
            if (!p.isEmpty() && fileName.startsWith(p) && fileName.length() - p.length() < name.length()) {
                name = fileName.substring(p.length());
            }
        }
        int slashIdx = name.indexOf('/');
        if (slashIdx == -1) {
            return Optional.empty();
        }
        try {
            return Optional.of(name.substring(0, slashIdx));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<StoragePath> storagePath() {
        // A null storage path passed to the constructor comes back as empty.
        return Optional.ofNullable(storagePath);
    }
}

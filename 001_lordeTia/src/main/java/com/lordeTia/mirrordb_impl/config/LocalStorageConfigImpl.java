/*
 * Supplies settings for local-disk storage of intermediary files. Whether it is enabled follows
 * the replication setting for intermediary files. The row limit and container path are read from
 * properties on each call, while the directory is resolved once at construction.
 */
package com.lordeTia.mirrordb_impl.config;

import com.lordeTia.mirrordb.cloudstorage.impl.local.LocalStorageConfig;
import com.lordeTia.service.mirror.local.LocalDirectory;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.nio.file.Path;

public class LocalStorageConfigImpl implements LocalStorageConfig {

    private final PropertiesAccessor propertiesAccessor;
    private final ReplicationConfig replicationConfig;
    private final Path dir;


    public LocalStorageConfigImpl(PropertiesAccessor propertiesAccessor, ReplicationConfig replicationConfig, LocalDirectory localDirectory) {
        this.propertiesAccessor = propertiesAccessor;
        this.replicationConfig = replicationConfig;

        // Resolved once from the absolute path of an empty relative name; directory() keeps
        // returning this same Path for the object's lifetime.
        dir = Path.of(localDirectory.getAbsolutePath(""));
    }


    @Override
    public boolean enabled() {
        return replicationConfig.useIntermediaryFiles();
    }

    @Override
    public int getFileMaxRows() {
          // Read on every call, so a property change is seen without rebuilding this object; falls
          // back to 100000 rows per file when unset.
          return propertiesAccessor.getProperty("mirror.cloudStorage.local.fileMaxRows", Integer.class, 100000);
    }

    @Override
    public Path directory() {
        return dir;
    }

    @Override
    public String containerPath() {
        // Unlike the row limit, no fallback value is given here.
        return propertiesAccessor.getProperty("mirror.cloudStorage.local.containerPath");
    }

}

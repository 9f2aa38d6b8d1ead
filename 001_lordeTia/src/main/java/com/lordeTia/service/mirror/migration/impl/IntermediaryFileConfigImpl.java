/*
 * Works out where intermediary files are kept locally, and whether they are cleaned up or kept for
 * debugging, from the mirror database type and application properties. The folder name depends on
 * the configured database code. Cleanup applies only when replication uses intermediary files.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.system.installation.TempDir;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.io.File;
import java.nio.file.Path;

import org.springframework.core.env.Environment;

public class IntermediaryFileConfigImpl implements IntermediaryFileConfig {

  /**
   * Resolved once when the class loads and shared by all instances.
   */
  private static final TempDir tempDir = TempDir.get();
  private final PropertiesAccessor propertiesAccessor;
  private final Environment environment;
  private final ReplicationConfig replicationConfig;

  public IntermediaryFileConfigImpl(PropertiesAccessor propertiesAccessor, Environment environment, ReplicationConfig replicationConfig) {
    this.propertiesAccessor = propertiesAccessor;
    this.environment = environment;
    this.replicationConfig = replicationConfig;
  }

  @Override
  public Path getTemporaryDir() {
    // getRequiredProperty throws when mirrorDbContext.dbCode is not set; the type is looked up
    // again on every call rather than cached.
    var dbType = DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));
    var dirName = switch (dbType) {
      case FABRIC_WAREHOUSE -> "fabric_warehouse";
      case SYNAPSE -> "synapse";
      default -> "intermediaryFiles";
    };
    // A SYNAPSE database gives <tempDir>/synapse/, while every type other than the two named ones
    // shares <tempDir>/intermediaryFiles/.
    return new File(tempDir.getPath() + File.separator + dirName + File.separator).toPath();
  }

  @Override
  public Path getTemporaryDirForDebug() {
    var dbType = DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));
    var dirName = switch (dbType) {
      case FABRIC_WAREHOUSE -> "fabric_warehouse";
      case SYNAPSE -> "synapse";
      default -> "intermediaryFiles";
    };
    // Same folder choice as getTemporaryDir with a debug subfolder added, for example
    // <tempDir>/fabric_warehouse/debug/.
    return new File(tempDir.getPath() + File.separator + dirName + File.separator + "debug" + File.separator).toPath();
  }

  @Override
  public boolean isCleanupEnabled() {
    // don't cleanup if syncs don't use intermediary files
    if(!replicationConfig.useIntermediaryFiles()) return false;
    // Even with intermediary files in use, cleanup stays off unless this property is set to true.
    return propertiesAccessor.getProperty("lordeTia.replication.intermediaryFile.cleanup.active", Boolean.class, false);
  }

  @Override
  public boolean keepLocalCopyForDebug() {
    return propertiesAccessor.getBooleanProperty("lordeTia.replication.intermediaryFile.keepLocalFile", false);
  }
}

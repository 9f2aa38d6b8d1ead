/*
 * Answers IntermediaryFileConfig without any directories: both directory lookups throw
 * UnsupportedOperationException, and the cleanup and debug-copy checks both return false.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileConfig;

import java.nio.file.Path;

/**
 * A noop implementation, for cases where we don't support intermediary files
 */

public class IntermediaryFileConfigNoop implements IntermediaryFileConfig {

  @Override
  public Path getTemporaryDir() {
    // Every call fails, so callers must not ask this config for a directory.
    throw new UnsupportedOperationException();
  }

  @Override
  public Path getTemporaryDirForDebug() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isCleanupEnabled() {
    return false;
  }

  @Override
  public boolean keepLocalCopyForDebug() {
    return false;
  }

}

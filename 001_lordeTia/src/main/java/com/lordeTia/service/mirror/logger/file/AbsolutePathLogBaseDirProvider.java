package com.lordeTia.service.mirror.logger.file;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Provides absolute path to log base directory, that is normalized.
 */
@Component
public class AbsolutePathLogBaseDirProvider implements AbsoluteLogBaseDirPathProvider {

  @Autowired
  private DirectoryPathNormalizer directoryPathNormalizer;

  @Value("${lordeTia.activityLog.dir}")
  private String logBaseDir;

  /**
   * @return absolute path for log base directory
   */
  @Override
  public String getAbsolutePath() {
    // Normalizes on every call, so a relative configured directory resolves against the data
    // directory rather than the working directory.
    return directoryPathNormalizer.normalize(logBaseDir);
  }
}

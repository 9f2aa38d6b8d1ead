package org.apache.parquet.hadoop.util;

import java.io.Serializable;

import org.apache.hadoop.fs.FileStatus;

/**
 * Serializable so an extractor can be shipped with the job configuration to remote tasks and used
 * there.
 */
public interface ETagExtractor extends Serializable {
  /**
   * Extracts the identifier of the file, such as its ETag.
   *
   * @param stat the FileStatus to extract the ETag from
   * @return the ETag, or null if none is available
   */
  String getETag(FileStatus stat);
}

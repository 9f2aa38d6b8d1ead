package org.apache.parquet.hadoop.util;

import org.apache.hadoop.fs.FileStatus;

// Using the Hadoop API to get the ETag
public class DefaultETagExtractor implements ETagExtractor {
  @Override
  public String getETag(FileStatus stat) {
    // Looks the tag up by the enum constant's name, so the key always matches that enum's
    // spelling; a status carrying no such entry yields no ETag.
    return stat.getMetadata(FileStatus.MetaDataKey.ETAG.name());
  }
}

package org.apache.parquet.hadoop.util;

import org.apache.hadoop.fs.FileStatus;

// Don't do anything; never returns an ETag
public class NoopETagExtractor implements ETagExtractor {
  @Override
  public String getETag(FileStatus stat) {
    // Returning null always means callers treat every file as having no ETag available.
    return null;
  }
}

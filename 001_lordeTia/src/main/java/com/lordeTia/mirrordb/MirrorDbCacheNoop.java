/*
 * Implements MirrorDbCache without keeping anything. Both lookups call their supplier on every
 * request, and eviction and clearing do nothing, so each call reaches the underlying source.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.dao.conditions.Conditions;

import java.util.Optional;
import java.util.function.Supplier;

public class MirrorDbCacheNoop implements MirrorDbCache {

  @Override
  public String serverInfo(Long dbId, Supplier<String> serverInfoSupplier) {
    return serverInfoSupplier.get();
  }

  @Override
  public Optional<Object> getNewestEntry(Long dbId, String tableName, String newestRecordCacheColumnName, Conditions conditions, Supplier<Optional<Object>> newestEntrySuppier) {
    // The database id, table, column and conditions are ignored because nothing is cached under
    // them.
    return newestEntrySuppier.get();
  }

  @Override
  public void evictTableNewestEntryCache(Long dbId,
                                         String tableName) {

  }

  @Override
  public void clearAll() {
  }

}

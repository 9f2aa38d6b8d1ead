/*
 * Declares cached lookups of server info and of a table's newest entry per database id. The caller
 * passes a supplier that produces the value. Two further methods remove newest entries for one
 * table or for everything.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.dao.conditions.Conditions;

import java.util.Optional;
import java.util.function.Supplier;

public interface MirrorDbCache {

  String serverInfo(Long dbId, Supplier<String> serverInfoSupplier);

  Optional<Object> getNewestEntry(Long dbId,
                                  String tableName,
                                  String newestRecordCacheColumnName,
                                  Conditions conditions,
                                  Supplier<Optional<Object>> newestEntrySuppier);

  void evictTableNewestEntryCache(Long dbId,
                                  String tableName);

  void clearAll();
}

/*
 * Settings a synchronization is validated against: target mirror ids, names, backup format and
 * encoded query, plus the entity type when known.
 */
package com.lordeTia.service.synchronization.validation;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Optional;

public interface SynchronizationSettings {
  Long getMirrorDbId();

  Long getMirrorFsId();

  String getSynchronizationName();

  BackupFormat getFormat();
  String getMirrorTableName();
  SncEncodedQuery getSncEncodedQuery();

  /**
   * The only method that changes state. Each mirror id arrives as an Optional, together with the
   * delete type.
   */
  void fillInHiddenFields(
      Optional<Long> mirrorDbId, Optional<Long> mirrorFsId, DeleteType deleteType);

  Optional<SnowEntityDefinitionType> getEntityType();

}

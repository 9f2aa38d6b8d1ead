/*
 * Contract for detecting clashing synchronization and mirror table names and for validating
 * submitted settings into a Spring Errors object. The overloads that take an id also receive a
 * synchronization to ignore.
 */
package com.lordeTia.service.synchronization.validation;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.config.MirrorDbInfo;

import org.springframework.validation.Errors;

public interface SynchronizationValidationService {

  boolean mirrorTableNameExists(String mirrorTableName, MirrorDbInfo mirrorDbInfo);

  boolean mirrorTableNameExists(String mirrorTableName, Long syncId, MirrorDbInfo mirrorDbInfo);

  boolean synchronizationNameExists(String syncName);

  boolean synchronizationNameExists(String syncName, Long id);

  /**
   * Findings go into errors. sync is the stored synchronization, or null when there is none yet.
   */
  void validateSynchronization(SynchronizationEntity sync, SnowEntityDefinitionType entityType, SynchronizationSettings toValidate, Errors errors);

}

/*
 * Builds a short log text for an entity, choosing fields by its runtime type: for config, key,
 * value and default flag; for users, id and username; for sequences, name = value; for
 * synchronizations, id and name. Any other CommonEntity gives Id=, and anything else uses its
 * string form.
 */
package com.lordeTia.h2migration.impl.logging;

import com.aspectworks.awf.domain.CommonEntity;
import com.lordeTia.domain.SequenceEntity;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

public class LoggingSupport {

    public static String format(Object entity) {
        // Cases are tested in order, so a type matching more than one case gets the first. A null
        // entity formats as "null".
        return switch (entity) {
            case ConfigEntity configEntity -> String.format("%s - %s, default=%s", configEntity.getKey(), configEntity.getValue(), configEntity.isDefaultValue());
            case UserEntity userEntity -> String.format("%s - %s", userEntity.getEntityId(), userEntity.getUsername());
            case SequenceEntity sequenceEntity -> String.format("%s = %s", sequenceEntity.getName(), sequenceEntity.getValue());
            case SynchronizationEntity synchronizationEntity -> String.format("%s - %s", synchronizationEntity.getEntityId(), synchronizationEntity.getName());
            case CommonEntity commonEntity -> String.format("Id=%s", commonEntity.getEntityId());
            case null, default -> String.format("%s", entity);
        };
    }
}

/*
 * Declares per-column change descriptions computed from an old and a new column entity.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.snow.SnowColumnEntity;

public interface MirrorDatabaseSpecificChangeDetector {

    ChangeDescriptions getChanges(SnowColumnEntity oldColumnEntity, SnowColumnEntity newColumnEntity);

}

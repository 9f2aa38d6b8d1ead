/*
 * Declares how rotation changes are derived from a SynchronizationEntity and a TableRotationGroup.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;

public interface RotationChangesDetector {

    RotationChanges getChanges(SynchronizationEntity sync, TableRotationGroup tableRotationGroup);

}

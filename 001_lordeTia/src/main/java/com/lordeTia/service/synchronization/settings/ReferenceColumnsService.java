/*
 * Contract for adapting the reference columns of a synchronization's mirror tables when its
 * reference field type changes.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface ReferenceColumnsService {

    void updateReferenceColumnsInMirrorTable(SynchronizationEntity sync, ReferenceFieldType previousReferenceType, ReferenceFieldType newReferenceType);


}

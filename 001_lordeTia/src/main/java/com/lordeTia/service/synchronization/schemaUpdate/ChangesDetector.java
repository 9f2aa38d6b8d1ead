/*
 * Computes column and index changes for a synchronization against a table object, within the given
 * features.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;

public interface ChangesDetector {

    Changes getChanges(SynchronizationEntity synchronization, AbstractSncObject snTable, ChangesDetectorFeatures features);

}

package com.lordeTia.service.synchronization.settings.rotation;

import com.lordeTia.domain.synchronization.Rotation;

/**
 * Service which ensures there are no occurrences of Rotation type "DISABLED"
 */
public interface TableRotationBackwardCompatibilityService {

    /**
     * DISABLED rotation is not supported anymore.
     * This method checks if synchronization has rotation configured to DISABLED (or none) and if so,
     * replaces it depending on whether table rotation is found for the synchronized table.
     *
     * @return true, if <code>rotation</code> was changed.
     */
    public boolean enforceDeprecatedTypeNotUsed(Long syncId, Rotation rotation);
}

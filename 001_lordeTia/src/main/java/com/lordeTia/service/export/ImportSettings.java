/*
 * Carries the chosen duplicate handling; persistSynchronizations reads it to ignore, rename or
 * update a synchronization whose names already exist.
 */
package com.lordeTia.service.export;

import com.lordeTia.service.export.duplication.DuplicationResolutionType;

public class ImportSettings {

    private final DuplicationResolutionType duplicationResolutionType;

    public ImportSettings(DuplicationResolutionType duplicationResolutionType) {
        this.duplicationResolutionType = duplicationResolutionType;
    }

    public DuplicationResolutionType getDuplicationResolutionType() {
        return duplicationResolutionType;
    }
}

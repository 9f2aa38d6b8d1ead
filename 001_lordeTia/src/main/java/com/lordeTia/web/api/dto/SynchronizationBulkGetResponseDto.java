/*
 * Wraps the synchronization list in one object under the key syncs. No default is set, so the list
 * stays null until the setter runs.
 */
package com.lordeTia.web.api.dto;

import java.util.List;

/**
 * Wraps the synchronization list under syncs.
 */
public class SynchronizationBulkGetResponseDto {
    private List<ExistingSynchronizationDto> syncs;

    public List<ExistingSynchronizationDto> getSyncs() {
        return syncs;
    }

    public void setSyncs(List<ExistingSynchronizationDto> syncs) {
        this.syncs = syncs;
    }
}

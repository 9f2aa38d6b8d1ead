package com.lordeTia.web.api.dto;

import java.util.List;

/**
 * The ids of the synchronizations a bulk delete removes.
 */
public class SynchronizationBulkDeleteRequestDto {
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}

/*
 * Names one action to apply to every synchronization whose id is listed, with an optional syncFrom
 * date.
 */
package com.lordeTia.web.api.dto;

import java.util.Date;
import java.util.List;

/**
 * Synchronization instances bulk action request class. It allows to trigger the same action on multiple different instances.
 */
public class SynchronizationBulkActionPostRequestDto {
    
    private SynchronizationActionDto action;
    private List<Long> ids;
    private Date syncFrom;

    public SynchronizationBulkActionPostRequestDto() {
    }

    /**
     * Leaves syncFrom null; it has to be set through setSyncFrom.
     */
    public SynchronizationBulkActionPostRequestDto(SynchronizationActionDto action, List<Long> ids) {
        this.action = action;
        this.ids = ids;
    }

    public SynchronizationActionDto getAction() {
        return action;
    }

    public void setAction(SynchronizationActionDto action) {
        this.action = action;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public Date getSyncFrom() {
        return syncFrom;
    }

    public void setSyncFrom(Date syncFrom) {
        this.syncFrom = syncFrom;
    }
}

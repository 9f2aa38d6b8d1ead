package com.lordeTia.web.api.dto;

import java.util.Date;

/**
 * Request DTO class for applying an action to a synchronization instance.
 */
public class SynchronizationActionPostRequestDto {
    
    private SynchronizationActionDto action;
    /**
     * Stays null unless set; no default point in time is supplied.
     */
    private Date syncFrom;

    /**
     * Getter for synchronization DTO action.
     * @return DTO action
     */
    public SynchronizationActionDto getAction() {
        return action;
    }

    /**
     * Setter for synchronization DTO action.
     * @param action DTO action
     */
    public void setAction(SynchronizationActionDto action) {
        this.action = action;
    }

    public Date getSyncFrom() {
        return syncFrom;
    }

    public void setSyncFrom(Date syncFrom) {
        this.syncFrom = syncFrom;
    }
}

package com.lordeTia.web.api.dto;

import java.util.List;

/**
 * Response DTO class for getting the allowed actions on synchronization instance.
 */
public class SynchronizationActionGetResponseDto {
    
    /**
     * Stays null until set. The given list is stored as is.
     */
    private List<SynchronizationActionDto> actions;

    /**
     * Getter for synchronization DTO actions.
     * @return DTO actions
     */
    public List<SynchronizationActionDto> getActions() {
        return actions;
    }

    /**
     * Setter for synchronization DTO actions.
     * @param actions DTO actions
     */
    public void setActions(List<SynchronizationActionDto> actions) {
        this.actions = actions;
    }
}

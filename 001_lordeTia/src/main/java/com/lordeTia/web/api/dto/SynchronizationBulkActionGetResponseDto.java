package com.lordeTia.web.api.dto;

import java.util.List;

/**
 * Response bulk DTO class for synchronization instances that contains a collection of
 * {@link SynchronizationActionDto}.
 */
public class SynchronizationBulkActionGetResponseDto {
    
    private List<SynchronizationActionDto> actions;

    /**
     * The no-argument constructor lets a JSON mapper create the object before calling setters.
     */
    public SynchronizationBulkActionGetResponseDto() {
    }

    /**
     * The list is stored as given, so later changes to it show here.
     */
    public SynchronizationBulkActionGetResponseDto(final List<SynchronizationActionDto> actions) {
        this.actions = actions;
    }

    /**
     * Getter for the collection of the synchronization actions.
     * @return Collection of synchronization DTOs.
     */
    public List<SynchronizationActionDto> getActions() {
        return actions;
    }

    /**
     * Setter for the collection of the synchronization actions.
     * @param actions Collection of synchronization DTOs.
     */
    public void setActions(List<SynchronizationActionDto> actions) {
        this.actions = actions;
    }
}

/*
 * Lists the actions a client can request on a synchronization, with helpers that return either the
 * full list or all actions except some.
 */
package com.lordeTia.web.api.dto;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Synchronization actions enums.
 */
public enum SynchronizationActionDto {
    ACTIVATE,
    DEACTIVATE,
    SYNCHRONIZE,
    CLEAN_AND_ARCHIVE,
    CLEAN_AND_SYNCHRONIZE,
    DIFFERENTIAL_SYNCHRONIZATION,
    SYNC_FROM,
    SYNC_DISPLAY_VALUES,
    CONSISTENCY_CHECK,
    RESUME,
    STOP_SYNCHRONIZATION,
    STOP_AND_DEACTIVATE;
    
    public static List<SynchronizationActionDto> getAll() {
        // Fixed-size list backed by a fresh values() array, in declaration order.
        return Arrays.asList( SynchronizationActionDto.values() );
    }
    
    public static List<SynchronizationActionDto> getAllExcept( SynchronizationActionDto ... exception ) {
        // Copies into a LinkedList so entries can be removed. A null array, or an action that is
        // not present, changes nothing.
        List<SynchronizationActionDto> actions = new LinkedList<>( SynchronizationActionDto.getAll() );
        
        if ( exception != null ) {
            for( SynchronizationActionDto synchronizationActionDto : exception ) {
                actions.remove( synchronizationActionDto );
            }
        }
        
        return actions;
    }
}

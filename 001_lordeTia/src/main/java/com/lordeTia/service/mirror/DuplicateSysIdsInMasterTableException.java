/*
 * Raised when incremental view synchronization finds duplicate sys_ids in the view's master table.
 * ChainedMirrorStrategy logs its fixed MESSAGE as an error and marks the run failed without
 * rethrowing.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.service.LordeTiaException;

public class DuplicateSysIdsInMasterTableException extends LordeTiaException {

    public static final String MESSAGE = "Incremental view synchronization requires that master table of a view contains no duplicate sys_ids. Please " +
        "choose a master table without duplicate sys_ids or use full load views synchronization.";

    public DuplicateSysIdsInMasterTableException() {
        super(MESSAGE);
    }

}

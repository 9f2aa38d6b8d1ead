package com.lordeTia.service.synchronization.action;

/**
 * Decides whether a synchronization may be resumed and carries the reason along with the answer.
 */
public interface ActionAvailabilityChecker {

    /**
     * checks if sync can be resumed, @return ResumeAvailability object with reason of resume availability
     */
    ResumeAvailability canResume(Long syncId);
}

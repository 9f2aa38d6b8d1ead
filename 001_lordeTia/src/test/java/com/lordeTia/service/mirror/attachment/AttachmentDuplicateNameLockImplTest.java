/*
 * Checks that a caller of AttachmentDuplicateNameLockImpl who fails while waiting for an ID does
 * not release that ID's lock, which another holder took.
 */
package com.lordeTia.service.mirror.attachment;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.util.thread.ThreadSleeper;

import java.util.Set;

import org.junit.jupiter.api.Test;

class AttachmentDuplicateNameLockImplTest {

    @Test
    void callerInterruptedWhileWaitingLeavesTheHoldersLockInPlace() {
        // The third constructor argument always throws, so any caller that has to wait for a held
        // ID fails with IllegalStateException.
        AttachmentDuplicateNameLockImpl lock = new AttachmentDuplicateNameLockImpl(mock(TaskLogger.class), mock(ThreadSleeper.class),
                () -> { throw new IllegalStateException("interrupted"); });
        // Takes the ID directly, so the doWithLock calls below find it held.
        lock.acquire(Set.of("attachment_1"));

        assertThrows(IllegalStateException.class, () -> lock.doWithLock(Set.of("attachment_1"), () -> "first"));
        // The ID is still held by the first caller, so the next caller has to wait as well.
        assertThrows(IllegalStateException.class, () -> lock.doWithLock(Set.of("attachment_1"), () -> "second"));
    }
}

/*
 * Runs the supplier directly, with no exclusion between callers whose object ids overlap.
 */
package com.lordeTia.service.mirror.attachment;

import java.util.Set;
import java.util.function.Supplier;

public class AttachmentDuplicateNameLockNoop implements AttachmentDuplicateNameLock {

    @Override
    public <T> T doWithLock(Set<String> objectIds, Supplier<T> supplier) {
        return supplier.get();
    }

}

/*
 * Contract for running a supplier while a set of object ids is held.
 */
package com.lordeTia.service.mirror.attachment;

import java.util.Set;
import java.util.function.Supplier;

public interface AttachmentDuplicateNameLock {
    <T> T doWithLock(Set<String> objectIds, Supplier<T> supplier);
}

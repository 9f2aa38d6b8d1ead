/*
 * Contract for comparing an old and a new version of one column and describing the differences as
 * ChangeDescriptions. The mirror database id, the reference field type and the table hierarchy are
 * passed as context.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface UpdateDetector
{
    public ChangeDescriptions getUpdates(
            final Long mirrorDbId,
            final ReferenceFieldType referenceFieldType,
            final SnowColumnEntity oldColumn,
            final SnowColumnEntity newColumn,
            final ImmutableSet<String> tableNamesHierarchy);
}

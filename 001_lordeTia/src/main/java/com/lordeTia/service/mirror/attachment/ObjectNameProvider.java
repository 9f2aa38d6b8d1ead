/*
 * Supplies the object-name column for an attachment table, either honoring job options or as the
 * default alone.
 */
package com.lordeTia.service.mirror.attachment;

import com.lordeTia.dto.snc.Table;
import com.lordeTia.service.mirror.MirrorJobOptions;

public interface ObjectNameProvider {
    String get(Table attachmentTable, MirrorJobOptions mirrorJobOptions);
    String getDefault(final Table attachmentTable);
}

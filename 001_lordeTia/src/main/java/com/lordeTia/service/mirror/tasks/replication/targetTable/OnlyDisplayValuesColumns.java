/*
 * Chooses the mirror columns a job works with, trimming the list only for display-value syncs.
 */
package com.lordeTia.service.mirror.tasks.replication.targetTable;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

/**
 * For a display-values sync, only the sys_id column and the reference or display-value columns are kept.
 */
public class OnlyDisplayValuesColumns {

    /**
     * Syncs that are not display-value syncs get the job's column collection itself. Example:
     * given sys_id, a plain text column and a reference column, SYS_IDS keeps only sys_id, and
     * other reference field types keep sys_id and the reference column. The sys_id match ignores
     * case.
     */
    public static MirrorColumns getMirrorColumns(MirrorJobData jobData) {
        if (!jobData.isDisplayValueSync()) {
            return jobData.getMirrorColumns();
        }

        if (jobData.getSync().getReferenceFieldType() == ReferenceFieldType.SYS_IDS) {
            return jobData.getMirrorColumns().getCopy().removeIf(mirrorColumn -> !"sys_id".equalsIgnoreCase(mirrorColumn.getOriginalName()));
        }
        return jobData.getMirrorColumns().getCopy().removeIf(mirrorColumn ->
                !mirrorColumn.isReferenceColumn()
                && !mirrorColumn.isHoldsDisplayValue()
                && !"sys_id".equalsIgnoreCase(mirrorColumn.getOriginalName())
        );
    }

}

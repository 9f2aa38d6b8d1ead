/*
 * Builds the columns a job will synchronize. A subclass creates the base MirrorColumns, a copy is
 * adjusted for display values, and the adjusted list replaces the original's columns before being
 * stored on the job data. The job also gets a separate columns-to-sync list from
 * OnlyDisplayValuesColumns, the result is logged, calendar-converted columns are prepared with the
 * per-sync converter, and the step's final status is set to IGNORED.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dialect.dataType.PerSyncDataTypeConverter;
import com.lordeTia.service.mirror.logger.impl.ColumnsLogger;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.replication.targetTable.OnlyDisplayValuesColumns;
import com.lordeTia.util.MirrorColumnUtils;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPrepareColumnsToSynchronizeTask extends BaseMirrorTask {

    @Autowired
    protected MirrorColumnUtils mirrorColumnUtils;
    @Autowired
    private PerSyncDataTypeConverter converter;
    @Autowired
    private ColumnsLogger columnsLogger;

    @Override
    public void execute(MirrorJobData mirrorJobData) {
        log("Preparing columns to synchronize.");

        MirrorColumns mirrorColumns = createMirrorColumns(mirrorJobData);
        // The display-value adjustment changes only the copy. Just its resulting list goes back
        // into the original, so the object stored on the job stays the same instance.
        MirrorColumns mirrorColumnsCopy = mirrorColumns.getCopy();
        mirrorColumnUtils.adjustColumnsForDisplayValues(mirrorJobData.getSync(), mirrorColumnsCopy);
        mirrorColumns.setColumns(mirrorColumnsCopy.asList());
        mirrorJobData.setMirrorColumns(mirrorColumns);
        // This list is built from the job data only after the prepared columns have been set on
        // it.
        mirrorJobData.setMirrorColumnsToSync(OnlyDisplayValuesColumns.getMirrorColumns(mirrorJobData));
        columnsLogger.logPreparedColumnsToSynchronize(mirrorColumns);

        // Calendar conversion runs on the same MirrorColumns instance that is already stored on
        // the job data.
        mirrorColumns.prepareCalendarConvertedColumns(converter, mirrorJobData.getSync());

        // The step is marked IGNORED rather than given a success status.
        mirrorJobData.getPhaseManager().setStepFinalStatus(Status.IGNORED);
    }

    protected abstract MirrorColumns createMirrorColumns(MirrorJobData mirrorJobData);

    /**
     * These setters replace the field-injected collaborators.
     */
    public void setMirrorColumnUtils(MirrorColumnUtils mirrorColumnUtils) {
        this.mirrorColumnUtils = mirrorColumnUtils;
    }

    public void setConverter(PerSyncDataTypeConverter converter) {
        this.converter = converter;
    }

    public void setColumnsLogger(ColumnsLogger columnsLogger) {
        this.columnsLogger = columnsLogger;
    }
}

/*
 * Tracks the newest updated-on timestamp seen across fetched record batches for a mirror job. Each
 * batch is scanned for the main table's updated-on column, and those values are parsed in the
 * mirror database's data time zone and normalised to UTC. The batch maximum is then merged into
 * the job's stored maximum under a lock on the job data, so this merge never moves the stored
 * value backwards.
 */
package com.lordeTia.service.mirror.tasks.lib;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.util.SncDateHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MaxSysUpdatedOnSetterImpl implements MaxSysUpdatedOnSetter {

    @Autowired
    protected SncDateHelper sncDateHelper;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void setMaxSysUpdatedOn(final MirrorJobData jobData, final RecordList data) {

        if(jobData.getActivityLog().getLatestDateCoveredFromAggregate()) {
            //skip it. It doesn't make sense to evaluate sys_updated_on from results, latest date was covered from aggregate
            return;
        }

        Date maxDate = null;

        //iterate over all results to find out the newest updated-on value
        for(RecordRow row : data) {

            final String updatedOnColumnName = jobData.getSncTable().getMainTable().getSysColumns().getUpdatedOnColumnName();

            if(row.containsColumn(updatedOnColumnName)) {

                final Object updateOnColumnValue = row.getRawValue(updatedOnColumnName);

                if(updateOnColumnValue == null)
                    continue;

                final MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getMirrorDbConfiguration();
                Date sysUpdatedOn = sncDateHelper.parseObjectToDate(updateOnColumnValue, mirrorDbConfiguration.getDataTimeZoneAsString());

                // When data is stored in a zone other than UTC, the parsed date is formatted as a
                // UTC string and reparsed as UTC, so every candidate is compared in the same
                // representation before the maximum is taken.
                if(!"UTC".equals(mirrorDbConfiguration.getDataTimeZoneAsString())) {
                    sysUpdatedOn = sncDateHelper.parseObjectToDate(sncDateHelper.formatDate(sysUpdatedOn, "UTC"), "UTC");
                }

                if(sysUpdatedOn != null && (maxDate == null || sysUpdatedOn.after(maxDate))) {
                    maxDate = sysUpdatedOn;
                }
            }
        }

        //the job data may be updated by several tasks at the same time
        synchronized (jobData) {
            final Date jobDataMaxDate = jobData.getMaxSysUpdatedOn();
            final Date newMaxDate;

            // Keeps the later of the batch maximum and the stored maximum. For example, a batch at
            // 12:00 against a stored 11:00 gives 12:00, equal dates keep the stored one, and both
            // null leaves it null.
            if(maxDate != null && jobDataMaxDate == null) {
                newMaxDate = maxDate;
            } else if(maxDate == null && jobDataMaxDate != null) {
                newMaxDate = jobDataMaxDate;
            } else if(maxDate != null && maxDate.after(jobDataMaxDate)) {
                newMaxDate = maxDate;
            } else {
                newMaxDate = jobDataMaxDate;
            }

            jobData.setMaxSysUpdatedOn(newMaxDate);
        }

    }
}

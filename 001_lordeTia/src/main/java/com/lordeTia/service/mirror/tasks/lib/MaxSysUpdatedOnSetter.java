/*
 * Contract for folding the newest updated-on timestamp of fetched records into job data.
 */
package com.lordeTia.service.mirror.tasks.lib;

import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.MirrorJobData;

public interface MaxSysUpdatedOnSetter {

    void setMaxSysUpdatedOn(final MirrorJobData jobData, final RecordList data);
}

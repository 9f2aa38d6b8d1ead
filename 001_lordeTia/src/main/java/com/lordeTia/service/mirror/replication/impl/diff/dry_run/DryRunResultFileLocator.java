/*
 * Maps an activity log entry to its dry-run result file. It gives the path, the bare name and the
 * File, reports whether the file exists, and wraps the file as downloadable content.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.mirror.logger.DownloadableLogContent;

import java.io.File;

public interface DryRunResultFileLocator
{
	String getPath(ActivityLogEntity activityLog);


	String getFileName(ActivityLogEntity activityLog);


	File getFile(ActivityLogEntity activityLog);


	boolean exists(ActivityLogEntity activityLog);


	DownloadableLogContent getDownloadableLogContent(ActivityLogEntity activityLogEntity);
}

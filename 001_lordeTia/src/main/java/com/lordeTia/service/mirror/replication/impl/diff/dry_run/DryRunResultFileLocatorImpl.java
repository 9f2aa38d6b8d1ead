/*
 * Places each run's dry-run result file in the log directory that FileLogLocator picks from the
 * synchronization id and the activity log's start date. The file name is the activity log id
 * followed by "-dry_run". Every other method builds on getPath and getFileName, so they all
 * resolve the same file.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.mirror.logger.DownloadableLogContent;
import com.lordeTia.service.mirror.logger.file.FileLogLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DryRunResultFileLocatorImpl implements DryRunResultFileLocator
{
	private final FileLogLocator fileLogLocator;


	@Autowired
	public DryRunResultFileLocatorImpl(FileLogLocator fileLogLocator)
	{
		this.fileLogLocator = fileLogLocator;
	}


	@Override
	public String getPath(ActivityLogEntity activityLog)
	{
		Long syncId = activityLog.getSynchronization().getEntityId();

		// The directory depends on both the sync id and the start date.
		String dir = fileLogLocator.getDir(syncId, activityLog.getStartDate());

		return dir + File.separator + getFileName(activityLog);
	}


	@Override
	public String getFileName(ActivityLogEntity activityLog)
	{
		// An activity log with id 42 gives "42-dry_run", with no extension.
		return activityLog.getEntityId() + "-dry_run";
	}


	@Override
	public File getFile(ActivityLogEntity activityLog)
	{
		return new File(getPath(activityLog));
	}


	@Override
	public boolean exists(ActivityLogEntity activityLog)
	{
		return getFile(activityLog).exists();
	}


	@Override
	public DownloadableLogContent getDownloadableLogContent(ActivityLogEntity activityLogEntity)
	{
		Assert.notNull(activityLogEntity, "'activityLogEntity' cannot be null");

		String fileLocation = getPath(activityLogEntity);

		try
		{
			// File.length returns 0 for a missing file, so the size is read before opening can
			// fail.
			Long fileSize = new File(fileLocation).length();
			// The stream is not closed here; it passes to the returned content object.
			FileInputStream inputStream = new FileInputStream(fileLocation);

			return new DownloadableLogContent(inputStream, getFileName(activityLogEntity), fileSize);
		}
		catch (FileNotFoundException e)
		{
			// A missing file gives content with a null stream and size 0 instead of an exception.
			return new DownloadableLogContent(null, getFileName(activityLogEntity), 0L);
		}
	}
}

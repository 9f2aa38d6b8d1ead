/*
 * Reports dry-run results as lines in the task log rather than in files, so it has no final file
 * to produce and nothing to copy or close.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.util.StringUtilsExtension;

import java.io.IOException;
import java.util.Collection;

public class ActivityLogDryRunResultWriter implements DryRunResultWriter
{
	private final TaskLogger taskLogger;


	public ActivityLogDryRunResultWriter(TaskLogger taskLogger)
	{
		this.taskLogger = taskLogger;
	}


	@Override
	public void write(DryRunResultType resultType, Collection<String> sysIds)
	{
		// The lowercased enum name supplies the verb, so an INSERT batch of ids a and b is logged
		// as "To insert: a, b".
		taskLogger.log("To %s: %s", resultType.name().toLowerCase(), StringUtilsExtension.join(sysIds, ", "), this.getClass());
	}


	@Override
	public void copyToFinalFile() throws IOException
	{
		// NOOP
	}


	@Override
	public void close() throws IOException
	{
		// NOOP
	}


	@Override
	public boolean copiedToFinalFile()
	{
		// Always false, so a delegating writer that includes this one also reports false.
		return false;
	}
}

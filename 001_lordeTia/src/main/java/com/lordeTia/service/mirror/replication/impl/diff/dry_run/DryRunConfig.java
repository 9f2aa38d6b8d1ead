/*
 * A Spring component that exposes dry-run settings from application properties: the temporary
 * directory, normalized each time it is read, and whether results also go to the task log.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DryRunConfig
{
	@Value("${lordeTia.replication.dryRun.tmpDir}")
	private String tmpDir;
	@Autowired
	protected DirectoryPathNormalizer directoryPathNormalizer;
	@Value("${lordeTia.replication.dryRun.logToActivityLog}")
	private Boolean logToActivityLog;


	public String getTmpDir()
	{
		// Normalizes on every call through the injected normalizer, not once at startup.
		return directoryPathNormalizer.normalize(tmpDir);
	}


	public Boolean getLogToActivityLog()
	{
		return logToActivityLog;
	}
}

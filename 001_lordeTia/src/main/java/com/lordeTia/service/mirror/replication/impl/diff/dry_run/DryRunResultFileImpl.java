package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import java.io.File;

/**
 * The dry run result file of one activity, as located by the DryRunResultFileLocator.
 */
public class DryRunResultFileImpl implements DryRunResultFile
{
	private final File file;


	public DryRunResultFileImpl(File file)
	{
		this.file = file;
	}


	@Override
	public String getPath()
	{
		return file.getPath();
	}


	@Override
	public File getFile()
	{
		return file;
	}
}

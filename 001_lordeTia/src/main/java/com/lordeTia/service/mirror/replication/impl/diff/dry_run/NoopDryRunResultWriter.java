/*
 * Discards all results and never produces a final file. Inside a delegating writer, its false
 * copiedToFinalFile makes the combined result false.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import java.io.IOException;
import java.util.Collection;

public class NoopDryRunResultWriter implements DryRunResultWriter
{
	@Override
	public void write(DryRunResultType type, Collection<String> sysIds)
	{
		// NOOP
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
		return false;
	}
}

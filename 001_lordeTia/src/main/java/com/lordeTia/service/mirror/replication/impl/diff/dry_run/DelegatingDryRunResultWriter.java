/*
 * Forwards every call to a list of writers in list order, so several outputs receive the same
 * results. It copies the list, so later changes to the caller's list do not affect it.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DelegatingDryRunResultWriter implements DryRunResultWriter
{
	private final List<DryRunResultWriter> writers;


	public DelegatingDryRunResultWriter(List<DryRunResultWriter> writers)
	{
		this.writers = new ArrayList<>(writers);
	}


	@Override
	public void write(DryRunResultType type, Collection<String> sysIds)
	{
		// An exception from one writer propagates at once, and the writers after it do not receive
		// the call.
		for (DryRunResultWriter writer : writers)
		{
			writer.write(type, sysIds);
		}
	}


	@Override
	public void copyToFinalFile() throws IOException
	{
		for (DryRunResultWriter writer : writers)
		{
			writer.copyToFinalFile();
		}
	}


	@Override
	public void close() throws IOException
	{
		for (DryRunResultWriter writer : writers)
		{
			writer.close();
		}
	}


	@Override
	public boolean copiedToFinalFile()
	{
		// True only if every writer reports true. An empty list gives true, and adding a single
		// log or no-op writer makes the result false.
		boolean result = true;

		for (DryRunResultWriter writer : writers)
		{
			if (!writer.copiedToFinalFile())
			{
				result = false;
			}
		}

		return result;
	}
}

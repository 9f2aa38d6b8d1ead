/*
 * Appends batches of ids to one buffered stream as a single comma-separated run, putting a comma
 * between batches so the output stays one flat list.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import com.lordeTia.util.StringUtilsExtension;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CsvDryRunTempResultWriter implements DryRunTempResultWriter
{
	private final OutputStream outputStream;
	/**
	 * Becomes true after the first non-empty batch and decides whether a separating comma comes
	 * first.
	 */
	private boolean wrote = false;


	public CsvDryRunTempResultWriter(OutputStream outputStream)
	{
		this.outputStream = new BufferedOutputStream(outputStream);
	}


	@Override
	public synchronized void write(Collection<String> sysIds) throws IOException
	{
		// Empty batches return before the flag is touched, so they add no stray comma.
		if (sysIds.isEmpty())
		{
			return;
		}

		if (wrote)
		{
			// Batches [a, b] and then [c] produce "a,b,c".
			outputStream.write(",".getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			wrote = true;
		}

		outputStream.write(StringUtilsExtension.join(sysIds, ",").getBytes(StandardCharsets.UTF_8));
	}


	@Override
	public void close() throws IOException
	{
		// Closing flushes the buffer to the wrapped stream; until then, written bytes may still
		// sit in memory.
		outputStream.close();
	}
}

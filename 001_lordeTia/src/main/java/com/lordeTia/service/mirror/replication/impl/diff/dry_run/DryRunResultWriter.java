/*
 * A closeable sink for dry-run results. It takes batches of ids for each result type, can copy
 * them into a final file and reports whether that copy happened.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

public interface DryRunResultWriter extends Closeable
{
	void write(DryRunResultType type, Collection<String> sysIds);


	void copyToFinalFile() throws IOException;


	boolean copiedToFinalFile();
}

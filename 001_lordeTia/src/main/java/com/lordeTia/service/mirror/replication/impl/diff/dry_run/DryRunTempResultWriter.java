/*
 * A closeable sink that appends one batch of ids for a single result type and may throw
 * IOException.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

public interface DryRunTempResultWriter extends Closeable
{
	void write(Collection<String> sysIds) throws IOException;
}

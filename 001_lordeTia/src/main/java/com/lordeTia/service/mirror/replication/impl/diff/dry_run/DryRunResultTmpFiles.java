package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Temporary files for one synchronization, one per result type. init() must run before getFile()
 * or getWriter().
 */
public interface DryRunResultTmpFiles extends Closeable
{
	void init(Long syncId) throws IOException;


	File getFile(DryRunResultType resultType);


	DryRunTempResultWriter getWriter(DryRunResultType resultType);


	/**
	 * Deletes temporary files, if any.
	 *
	 * @param syncId id of the synchronization.
	 * @return number of deleted files.
	 */
	int delete(Long syncId);
}

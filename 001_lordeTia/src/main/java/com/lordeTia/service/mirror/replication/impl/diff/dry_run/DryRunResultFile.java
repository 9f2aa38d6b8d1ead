/*
 * Names the final dry-run result file both as a path string and as a File.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import java.io.File;

public interface DryRunResultFile
{
	String getPath();


	File getFile();
}

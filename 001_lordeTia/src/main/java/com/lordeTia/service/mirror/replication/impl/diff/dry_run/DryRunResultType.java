/*
 * The three kinds of change a dry run reports; the order of values sets the order in which
 * getFiles lists the temporary files.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

public enum DryRunResultType
{
	INSERT,
	UPDATE,
	DELETE
}

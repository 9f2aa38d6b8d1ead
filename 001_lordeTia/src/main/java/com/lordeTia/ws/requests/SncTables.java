/*
 * Builds four shared table descriptions once, in a static initializer run when the class is first
 * used: attachments, attachment documents, the archive log, and a keys table derived from the
 * archive log. Each SynchronizationTable gets a name, a SysColumnsList, SysIdIndex.FIRST_KEY, a
 * column list from SncColumns, two further lists and ViewInfo.NOT_A_VIEW.
 */
package com.lordeTia.ws.requests;

import com.google.common.collect.ImmutableList;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.job.ViewInfo;

import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Predefined synchronization tables.
 */
public class SncTables {

	public static final SynchronizationTable SYS_ATTACHMENT;
	public static final SynchronizationTable SYS_ATTACHMENT_DOC;
	public static final SynchronizationTable SYS_ARCHIVE_LOG;
	/**
	 * Neither DATA_ARCHIVING exclude list in SncExcludeColumns names this column.
	 */
	public static final String SYS_ARCHIVE_LOG_COLUMN_WITH_ID_OF_ARCHIVED_RECORD = "id";
	public static final KeysTable SYS_ARCHIVE_LOG_KEYS_TABLE;

	static {
		//ATTACHMENT
		SysColumnsList sysColumnsList = SysColumnsList.getDefaultList();
		// The first list after the columns is the same columns minus sys_id:
		// CollectionUtils.subtract drops one occurrence of sys_id, and ImmutableList.copyOf
		// freezes the result. The other two tables pass an empty list in that place.
		SYS_ATTACHMENT = new SynchronizationTable("sys_attachment", sysColumnsList, SysIdIndex.FIRST_KEY,
				SncColumns.SYS_ATTACHMENT, ImmutableList.copyOf(CollectionUtils.subtract(SncColumns.SYS_ATTACHMENT, Collections.singletonList("sys_id"))), ImmutableList.of(), ViewInfo.NOT_A_VIEW);

		//ATTACHMENT_DOC
		SysColumnsList sysColumnsList2 = SysColumnsList.getDefaultList();
		SYS_ATTACHMENT_DOC = new SynchronizationTable("sys_attachment_doc", sysColumnsList2, SysIdIndex.FIRST_KEY,
				SncColumns.SYS_ATTACHMENT_DOC, ImmutableList.of(), ImmutableList.of(), ViewInfo.NOT_A_VIEW);

		//ARCHIVE_LOG with key table
		SysColumnsList sysColumnsList3 = SysColumnsList.from(
				new SysColumns("restored",
						null,
						"sys_id",
						ImmutableList.of("restored")
						)
				);
		// Unlike the two tables above, which call SysColumnsList.getDefaultList, this one gets a
		// list built from a single SysColumns naming restored, null, sys_id and a list holding
		// restored.
		SYS_ARCHIVE_LOG = new SynchronizationTable("sys_archive_log", sysColumnsList3, SysIdIndex.FIRST_KEY,
				SncColumns.SYS_ARCHIVE_LOG, ImmutableList.of(), ImmutableList.of(), ViewInfo.NOT_A_VIEW);
		// Must come after the SYS_ARCHIVE_LOG assignment, because it calls methods on that field
		// and would throw NullPointerException before it is set. It reuses the archive log's name,
		// column setup, index, columns and view info, and passes a list holding only sys_id where
		// the archive log took two empty lists.
		SYS_ARCHIVE_LOG_KEYS_TABLE = new KeysTable(SYS_ARCHIVE_LOG.getName(), SYS_ARCHIVE_LOG.getSysColumnsList(),
				SYS_ARCHIVE_LOG.getSysIdIndex(), SYS_ARCHIVE_LOG.getColumns(), ImmutableList.of("sys_id"),
				SYS_ARCHIVE_LOG.viewInfo());
	}

}

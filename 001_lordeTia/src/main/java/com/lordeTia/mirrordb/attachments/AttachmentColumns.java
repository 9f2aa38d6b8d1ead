/*
 * Holds column-name constants for mirror tables of the attachment table and builds MirrorColumn
 * descriptors for four of them (compressed, size_bytes, in_progress, table_sys_id). Each getter
 * returns a new MirrorColumn that passes the same name twice, followed by a type string and a
 * size.
 */
package com.lordeTia.mirrordb.attachments;

import com.lordeTia.dto.MirrorColumn;

/**
 * Additional, preexisting columns for {@link com.lordeTia.service.mirror.model.MirrorTable mirror tables} of
 * {@link com.lordeTia.database.LordeTiaReservedTable#SYS_ATTACHMENT sys_attachment} table.
 *
 */
public class AttachmentColumns {

	public static final String SYS_ID = "sys_id";
	public static final String OBJECT_NAME = "object_name";
	public static final String FILE_NAME = "file_name";

	public static final String COMPRESSED = "compressed";
	public static final String SIZE_BYTES = "size_bytes";
	public static final String IN_PROGRESS = "in_progress";
	public static final String TABLE_SYS_ID = "table_sys_id";

	public static MirrorColumn getCompressedMirrorColumn() {
		return new MirrorColumn(COMPRESSED, COMPRESSED, "boolean", null);
	}

	public static MirrorColumn getSizeBytesColumn() {
		return new MirrorColumn(SIZE_BYTES, SIZE_BYTES, "integer", null);
	}

	public static MirrorColumn getInProgressMirrorColumn() {
		return new MirrorColumn(IN_PROGRESS, IN_PROGRESS, "boolean", null);
	}

	public static MirrorColumn getTableSysIdColumn() {
		// Only this column passes a size, 255; the other three pass null.
		return new MirrorColumn(TABLE_SYS_ID, TABLE_SYS_ID, "String", 255);
	}
}

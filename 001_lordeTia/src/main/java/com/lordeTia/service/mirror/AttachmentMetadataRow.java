/*
 * Wraps a RecordRow that describes one attachment and reads or writes its named columns. It pairs
 * that row with a temp directory that finds the attachment's gzipped file by the row's sys_id.
 * Setters change the wrapped row itself, and getRecordRow hands that same row out.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;

import java.io.File;

public class AttachmentMetadataRow {

  private static final String SYS_ID_COLUMN_NAME = "sys_id";

  private final RecordRow recordRow;
  private final AttachmentTmpDirectory attachmentTmpDirectory;

  public AttachmentMetadataRow(
      RecordRow recordRow, AttachmentTmpDirectory attachmentTmpDirectory) {

    this.recordRow = recordRow;
    this.attachmentTmpDirectory = attachmentTmpDirectory;
  }

  public String getSysId() {
    return recordRow.getValueOfColumn(SYS_ID_COLUMN_NAME);
  }

  public String getMirroredTableSysId() {
    return (String) recordRow.getRawValue("table_sys_id");
  }

  public String getObjectName() {
    return (String) recordRow.getRawValue("object_name");
  }

  public String getFileName() {
    String fileName = (String) this.recordRow.getRawValue("file_name");
    // A null or empty file_name falls back to the sys_id, so callers always get a usable name.
    if (fileName == null || fileName.isEmpty()) {
      fileName = this.getSysId();
    }
    return fileName;
  }

  public void setFileName(String value) {
    this.recordRow.setValue("file_name", value);
  }

  public void setNotInProgress() {
    // Clearing stores null rather than false; isInProgress still reads that as not in progress,
    // because only Boolean.TRUE counts.
    this.recordRow.setValue("in_progress", null);
  }

  public void setInProgress() {
    this.recordRow.setValue("in_progress", true);
  }

  public boolean isInProgress() {
    return Boolean.TRUE.equals(this.recordRow.getValueOfColumnAsObject("in_progress"));
  }

  public RecordRow getRecordRow() {
    return this.recordRow;
  }

  public File getGzippedFile() {
    return this.attachmentTmpDirectory.getGzippedFileBySysId(getSysId());
  }

  public boolean isCompressed() {
    Object value = this.recordRow.getRawValue("compressed");
    // a missing value is treated as compressed
    if (value == null) {
      return true;
    } else if (value instanceof Boolean) {
      return ((Boolean) value);
    } else {
      // Any other non-null value is cast to String: "1", or "true" in any letter case, counts as
      // compressed, while "0", "false" or "yes" give false.
      String stringValue = (String) value;
      return ("1".equals(stringValue) || Boolean.TRUE.toString().equalsIgnoreCase(stringValue));
    }
  }
}

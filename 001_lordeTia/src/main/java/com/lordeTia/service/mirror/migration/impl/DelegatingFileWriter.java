/*
 * Forwards each file-writer call to a writer supplied through setFileWriter, so the underlying
 * writer can be swapped while callers keep the same reference. setFileWriter must be called before
 * any other method, because the field starts out null.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.migration.FileWriter;
import com.lordeTia.service.mirror.migration.FileWriterDelegate;
import com.lordeTia.service.mirror.migration.MigrationAction;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DelegatingFileWriter implements FileWriterDelegate {
  private FileWriter fileWriter;

  @Override
  public void setFileWriter(FileWriter fileWriter) {
    // Replacing the writer does not close the previous one; that is left to the caller.
    this.fileWriter = fileWriter;
  }

  @Override
  public File getFile() {
    return fileWriter.getFile();
  }

  @Override
  public void writeRows(String sncTableName, List<RecordRow> rows, MigrationAction action) {
    fileWriter.writeRows(sncTableName, rows, action);
  }

  @Override
  public void init() {
    fileWriter.init();
  }

  @Override
  public boolean isOpened() {
    return fileWriter.isOpened();
  }

  @Override
  public ImmutableList<String> getColumnNames() {
    return fileWriter.getColumnNames();
  }

  @Override
  public void close() throws IOException {
    fileWriter.close();
  }

}

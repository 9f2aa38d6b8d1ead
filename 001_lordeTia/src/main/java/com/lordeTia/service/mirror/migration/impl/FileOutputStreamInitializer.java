/*
 * Supplies a plain output stream to a file at a fixed path, creating missing parent directories
 * and the file first, and reports that same path as the result.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileOutputStreamInitializer implements OutputStreamInitializer {

  private final File file;

  public FileOutputStreamInitializer(String filePath) {
    this.file = new File(filePath);
  }

  @Override
  public OutputStream create() {
    try {
      // Directories come first, because the file cannot be created inside a parent that does not
      // exist yet.
      FileSystemUtils.createDirIfDoesNotExist(file.getParentFile());
      FileSystemUtils.createFileIfDoesNotExist(file);
      // Opening the stream replaces any existing content. Checked failures are rethrown as
      // LordeTiaException.
      return new FileOutputStream(file);
    } catch (Exception e) {
      throw new LordeTiaException(e);
    }
  }

  @Override
  public File getFile() {
    return file;
  }
}

package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.service.LordeTiaException;

import java.io.File;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzippedFileOutputStreamInitializer extends FileOutputStreamInitializer {

  public GzippedFileOutputStreamInitializer(String filePath) {
    super(filePath);
  }

  @Override
  public OutputStream create() {
    try {
      // Wraps the plain file stream from the parent class. The file name is used as given, with no
      // suffix added. Failures, including IOException, are rethrown as LordeTiaException.
      return new GZIPOutputStream(super.create());
    } catch (Exception e) {
      throw new LordeTiaException(e);
    }
  }

  @Override
  public File getFile() {
    return super.getFile();
  }
}

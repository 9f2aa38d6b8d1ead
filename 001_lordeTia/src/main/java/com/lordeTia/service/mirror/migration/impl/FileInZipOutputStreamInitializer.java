/*
 * Supplies an output stream whose bytes become the single entry of a zip archive placed beside the
 * given path, and reports the archive as the resulting file.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.migration.OutputStreamInitializer;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class FileInZipOutputStreamInitializer implements OutputStreamInitializer {

  private final File file;
  private final File zipFile;

  public FileInZipOutputStreamInitializer(String filePath) {
    this.file = new File(filePath);
    // The extension is dropped before adding .zip: /tmp/out/data.csv gives /tmp/out/data.zip, and
    // the entry inside keeps the name data.csv.
    var zipFileName = FilenameUtils.getBaseName(file.getName()) + ".zip";
    this.zipFile = new File(file.getParent() + File.separator + zipFileName);
  }

  @Override
  public OutputStream create() {
    try {
      FileSystemUtils.createDirIfDoesNotExist(file.getParentFile());
      var fos = new FileOutputStream(zipFile);
      var zos = new ZipOutputStream(fos);
      zos.putNextEntry(new ZipEntry(file.getName()));
      return zos;
    } catch (Exception e) {
      throw new LordeTiaException(e);
    }
  }

  @Override
  public File getFile() {
    return zipFile;
  }
}

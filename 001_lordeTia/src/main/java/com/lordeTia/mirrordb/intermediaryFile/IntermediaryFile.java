/*
 * Contract for a local intermediary file that counts written rows against a limit and can reset
 * that count.
 */
package com.lordeTia.mirrordb.intermediaryFile;

import java.io.File;

public interface IntermediaryFile {
    File getFile();
    String getAbsolutePath();
    String getFileName();
    String fileNameSuffix();
    long getRowCount();
    void incrementRowCount(long rowCount);
    void resetRowCount();
    boolean exceededMaxNumberOfRows();
}

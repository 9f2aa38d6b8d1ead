/*
 * Local intermediary file placed in a given directory, whose row counter is compared with a fixed
 * limit. Each reset starts a new count and bumps a counter that numbers the file name used in the
 * cloud.
 */
package com.lordeTia.mirrordb.intermediaryFile;

import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileName;

import java.io.File;

public class IntermediaryFileInternal implements IntermediaryFile {

    private final File file;
    private final IntermediaryFileName fileName;
    private final long maxRows;

    private long rowCount = 0;
    /**
     * Number of resets so far. getFileNameInCloud passes it to the name's numbering, so the value
     * starts at 0 and rises by one with each resetRowCount.
     */
    private long resetCount = 0;

    public IntermediaryFileInternal(File dir, IntermediaryFileName fileName, long maxRows) {
        this.file = new File(dir, fileName.toString());
        this.fileName = fileName;
        this.maxRows = maxRows;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getAbsolutePath() {
        return this.file.getAbsolutePath();
    }

    @Override
    public String getFileName() {
        return file.getName();
    }

    @Override
    public String fileNameSuffix() {
        return fileName.suffix();
    }

    public String getFileNameInCloud() {
        return fileName.getNumbered(resetCount);
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }

    @Override
    public void incrementRowCount(long rowCount) {
        this.rowCount += rowCount;
    }

    @Override
    public void resetRowCount() {
        rowCount = 0;
        resetCount++;
    }

    @Override
    public boolean exceededMaxNumberOfRows() {
        // True once the limit is reached, not only when it is passed: with maxRows 1000, adding
        // 600 and then 400 gives 1000 and returns true.
        return rowCount >= maxRows;
    }

    @Override
    public String toString() {
        return file != null ? file.getAbsolutePath() : "";
    }
}

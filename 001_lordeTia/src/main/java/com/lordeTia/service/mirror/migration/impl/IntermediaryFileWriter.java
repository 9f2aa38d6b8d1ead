/*
 * Pairs one intermediary file with the FileWriter that fills it, so code holding a writer can
 * reach both; closing the pair closes only the FileWriter.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.migration.FileWriter;

import java.io.Closeable;
import java.io.IOException;

public class IntermediaryFileWriter implements Closeable {
    private final IntermediaryFile intermediaryFile;
    private final FileWriter fileWriter;

    public IntermediaryFileWriter(IntermediaryFile intermediaryFile, FileWriter fileWriter) {
        this.intermediaryFile = intermediaryFile;
        this.fileWriter = fileWriter;
    }

    public IntermediaryFile getIntermediaryFile() {
        return intermediaryFile;
    }

    public FileWriter getFileWriter() {
        return fileWriter;
    }

    @Override
    public void close() {
        // The IOException is wrapped in an unchecked LordeTiaException so callers need not catch
        // a checked exception.
        try {
            fileWriter.close();
        } catch (IOException e) {
            // The path in the message comes from the FileWriter's own file rather than from the
            // paired IntermediaryFile.
            throw new LordeTiaException("Failed to close file: " + fileWriter.getFile().getAbsolutePath(), e);
        }
    }

}

package com.lordeTia.service.mirror.migration;

/**
 * Allows for inheriting from {@link FileWriter} and "add" some capability from he outside world without re-implementing
 * everything.
 */
public interface FileWriterDelegate extends FileWriter {

    /**
     * Configures underlying file writer.
     */
    void setFileWriter(FileWriter fileWriter);
}

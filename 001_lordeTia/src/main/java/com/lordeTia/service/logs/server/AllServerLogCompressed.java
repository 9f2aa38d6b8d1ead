/*
 * Wraps a ZIP file written to disk together with its download name and byte size, as built by
 * ServerLogsImpl.getAllServerLogsCompressed. The file stays on disk until delete is called, and
 * each openNewInputStream call opens a separate stream.
 */
package com.lordeTia.service.logs.server;

import com.lordeTia.service.LordeTiaException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class AllServerLogCompressed {
    private final Path path;
    private final String name;
    private final long contentLength;

    public AllServerLogCompressed(String name, long contentLength, Path path) {
        this.name = name;
        this.contentLength = contentLength;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * I/O failures become an unchecked LordeTiaException that names the download name rather than
     * the path.
     */
    public InputStream openNewInputStream() {
        try {
            return Files.newInputStream(path);
        } catch (IOException e) {
            throw new LordeTiaException("Failed to load log file: " + name, e);
        }
    }

    public void delete() {
        try {
            Files.delete(path);
        } catch (IOException e) {
            throw new LordeTiaException("Failed to delete " + path, e);
        }
    }
}

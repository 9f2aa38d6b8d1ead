/*
 * Immutable holder for a log download: an input stream together with the name and size to present
 * with it. The stream is handed through as given and is neither read nor closed here.
 */
package com.lordeTia.service.mirror.logger;

import java.io.InputStream;

public class DownloadableLogContent {

    private final InputStream inputStream;
    private final String logName;
    private final Long size;

    public DownloadableLogContent(InputStream inputStream, String logName, Long size) {
        this.inputStream = inputStream;
        this.logName = logName;
        this.size = size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getLogName() {
        return logName;
    }

    public Long getSize() {
        return size;
    }
}

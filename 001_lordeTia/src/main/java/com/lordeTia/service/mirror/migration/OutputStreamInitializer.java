/*
 * Opens an output stream on request and reports a file alongside it.
 */
package com.lordeTia.service.mirror.migration;

import java.io.File;
import java.io.OutputStream;

public interface OutputStreamInitializer {
    OutputStream create();

    File getFile();
}

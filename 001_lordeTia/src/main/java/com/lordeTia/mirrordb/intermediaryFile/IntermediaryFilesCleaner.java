/*
 * Contract for a single cleanup run over intermediary files.
 */
package com.lordeTia.mirrordb.intermediaryFile;

public interface IntermediaryFilesCleaner {
    void clean();
}

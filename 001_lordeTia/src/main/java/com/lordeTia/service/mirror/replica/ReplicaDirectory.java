/*
 * Resolves replica names to absolute paths or files under one directory.
 */
package com.lordeTia.service.mirror.replica;

import java.io.File;

public interface ReplicaDirectory {
    String getAbsolutePath(String replica);

    File getFile(String replica);

    String getRelative();
}

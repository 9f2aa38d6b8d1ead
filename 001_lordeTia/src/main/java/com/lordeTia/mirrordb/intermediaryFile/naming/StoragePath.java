/*
 * Maps cloud paths or directory strings to storage path strings, with a raw variant.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import com.lordeTia.mirrordb.cloudstorage.CloudPath;

public interface StoragePath {
    String path(CloudPath cloudPath);

    String path(String dir);

    String rawPath(String dir);
}

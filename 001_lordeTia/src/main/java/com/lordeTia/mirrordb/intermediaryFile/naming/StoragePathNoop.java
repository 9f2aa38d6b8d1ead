/*
 * Identity mapping: directory strings come back unchanged in both methods, and a CloudPath comes
 * back as its toString text.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import com.lordeTia.mirrordb.cloudstorage.CloudPath;

public class StoragePathNoop implements StoragePath {

    @Override
    public String path(CloudPath cloudPath) {
        return cloudPath.toString();
    }

    @Override
    public String path(String dir) {
        return dir;
    }

    @Override
    public String rawPath(String dir) {
        return dir;
    }
}

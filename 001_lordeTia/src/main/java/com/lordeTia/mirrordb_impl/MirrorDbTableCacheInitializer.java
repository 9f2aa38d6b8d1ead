/*
 * Contract for creating and removing a table cache per sync ID.
 */
package com.lordeTia.mirrordb_impl;

public interface MirrorDbTableCacheInitializer {

    void init(Long syncId);

    void cleanup(Long syncId);
}

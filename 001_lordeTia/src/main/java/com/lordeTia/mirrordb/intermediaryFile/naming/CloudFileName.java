/*
 * Turns a directory prefix and intermediary file into a cloud file name.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;

public interface CloudFileName {
    String create(String dataDirPrefix, IntermediaryFile input);
}

/*
 * Takes the cloud name straight from the file. An IntermediaryFileInternal supplies its own cloud
 * name, and any other file gives its plain file name.
 */
package com.lordeTia.mirrordb.intermediaryFile.naming;

import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFile;
import com.lordeTia.mirrordb.intermediaryFile.IntermediaryFileInternal;

public class CloudFileNameInternal implements CloudFileName {
    @Override
    public String create(String dataDirPrefix, IntermediaryFile intermediaryFile) {
        if (intermediaryFile instanceof IntermediaryFileInternal) {
            return ((IntermediaryFileInternal) intermediaryFile).getFileNameInCloud();
        }
        return intermediaryFile.getFileName();
    }
}

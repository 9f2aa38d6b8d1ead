/*
 * Cloud storage table migration factory whose only addition to its abstract base is selecting the
 * DATA intermediary file naming type.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.mirrordb.intermediaryFile.naming.IntermediaryFileNaming;

import org.springframework.stereotype.Component;

@Component
public class TablesToCloudStorageMigrationFactory
    extends AbstractTablesToCloudStorageMigrationFactory {

    @Override
    protected IntermediaryFileNaming.Type getType() {
        return IntermediaryFileNaming.Type.DATA;
    }
}

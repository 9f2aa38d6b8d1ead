/*
 * Resolves the data type converter for the job held in MirrorJobDataHolder: the sync's mirrorFsId
 * selects a mirror database through MirrorDatabases, and that database's Parquet support supplies
 * the converter.
 */
package com.lordeTia.service.mirror.migration.impl.parquet;

import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;

import org.springframework.stereotype.Component;

@Component
public class DataConverterProvider {

    private final MirrorJobDataHolder mirrorJobDataHolder;
    private final MirrorDatabases mirrorDatabases;

    public DataConverterProvider(MirrorJobDataHolder mirrorJobDataHolder,
                                 MirrorDatabases mirrorDatabases) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
        this.mirrorDatabases = mirrorDatabases;
    }

    public DataTypeConverter dataTypeConverter() {
        Long mirrorFsId = mirrorJobDataHolder.get().getSync().getMirrorFsId();
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorFsId);
        // orElseThrow raises NoSuchElementException when the selected database has no Parquet
        // support; nothing is cached, so each call looks up the held job again.
        return mirrorDatabaseWrapper
                .parquet()
                .orElseThrow()
                .dataTypeConverter();
    }
}

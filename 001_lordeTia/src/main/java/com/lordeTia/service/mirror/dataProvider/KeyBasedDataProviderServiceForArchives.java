/*
 * Reuses the tables provider unchanged for archives, matching an archive entity instance or the
 * ARCHIVE definition type.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.domain.snow.SnowArchiveEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.stereotype.Component;

@Component
public class KeyBasedDataProviderServiceForArchives extends KeyBasedDataProviderServiceForTables {

    @Override
    public boolean supports(Object type) {
        return type instanceof SnowArchiveEntity ||
               type == SnowEntityDefinitionType.ARCHIVE;
    }
}

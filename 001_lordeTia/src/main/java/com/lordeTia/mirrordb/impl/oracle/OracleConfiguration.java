/*
 * Spring configuration for an Oracle mirror database that overrides two beans of the common base
 * configuration: the list of data types treated as unsortable and the Oracle-specific detector for
 * schema changes in the mirror database.
 */
package com.lordeTia.mirrordb.impl.oracle;

import com.lordeTia.mirrordb.impl.CommonConfiguration;
import com.lordeTia.service.mirror.dialect.dataType.OracleMirrorDatabaseSpecificChangeDetector;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinition;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinitionImpl;
import com.lordeTia.service.synchronization.schemaUpdate.MirrorDatabaseSpecificChangeDetector;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OracleConfiguration extends CommonConfiguration {

    @Override
    @Bean
    public UnsortableDataTypeDefinition unsortableDataTypeDefinition() {
        // Type names are given as plain upper-case strings, and List.of makes the list immutable,
        // so no type can be added to it later.
        return new UnsortableDataTypeDefinitionImpl(List.of(
                "BLOB",
                "CLOB",
                "NCLOB",
                "BFILE"
        ));
    }

    @Override
    @Bean
    public MirrorDatabaseSpecificChangeDetector mirrorDatabaseSpecificChangeDetector() {
        return new OracleMirrorDatabaseSpecificChangeDetector();
    }
}

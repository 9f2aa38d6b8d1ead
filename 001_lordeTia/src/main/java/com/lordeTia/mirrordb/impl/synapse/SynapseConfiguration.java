/*
 * Spring configuration for a Synapse mirror that passes REQUIRED to the common base constructor
 * and overrides the bean that lists unsortable data types.
 */
package com.lordeTia.mirrordb.impl.synapse;

import com.lordeTia.mirrordb.impl.CommonConfiguration;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinition;
import com.lordeTia.service.mirror.dialect.dataType.UnsortableDataTypeDefinitionImpl;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SynapseConfiguration extends CommonConfiguration {

    public SynapseConfiguration() {
        super(IntermediaryFilesCleanerBean.REQUIRED);
    }

    @Override
    @Bean
    public UnsortableDataTypeDefinition unsortableDataTypeDefinition() {
        // The names are handed over as an immutable list, so no type can be added to it
        // afterwards.
        return new UnsortableDataTypeDefinitionImpl(List.of(
                "TEXT",
                "NTEXT",
                "IMAGE"
        ));
    }


}

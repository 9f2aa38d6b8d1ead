/*
 * Defines the JAXB marshaller bean that is bound to the export DTO classes and produces indented
 * UTF-8 XML.
 */
package com.lordeTia.service.export;

import com.google.common.collect.Maps;
import com.lordeTia.service.export.dto.ExportInfo;
import com.lordeTia.service.export.dto.ExportedColumn;
import com.lordeTia.service.export.dto.ExportedColumns;
import com.lordeTia.service.export.dto.ExportedScheduler;
import com.lordeTia.service.export.dto.ExportedSynchronization;
import com.lordeTia.service.export.dto.ExportedSynchronizations;
import com.lordeTia.service.export.dto.LordeTiaExport;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

@Configuration
public class ImportExportConfig
{
    @Bean
    public Jaxb2Marshaller importExportMarshaller()
    {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        // Only these classes are known to the JAXB context, so a new export DTO type must be added
        // here before it can be written or read.
        marshaller.setClassesToBeBound(LordeTiaExport.class, ExportInfo.class, ExportedSynchronizations.class,
                ExportedSynchronization.class, ExportedColumn.class, ExportedColumns.class, ExportedScheduler.class);

        // Sized for the two marshaller properties set below.
        Map<String, Object> properties = Maps.newHashMapWithExpectedSize(2);
        properties.put(jakarta.xml.bind.Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.toString());
        properties.put(jakarta.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.setMarshallerProperties(properties);

        // With external entities and DTD support both off, parsed XML resolves no external
        // entities, and a document that carries a DOCTYPE declaration is rejected rather than
        // parsed.
        marshaller.setProcessExternalEntities(false);
        marshaller.setSupportDtd(false);

        return marshaller;
    }
}

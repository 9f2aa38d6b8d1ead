/*
 * Builds one XML string from a list of synchronization entities. Each entity is converted by the
 * shared converter with isV2Api passed through, and the results are collected into
 * ExportedSynchronizations. They are then marshalled together with the export header into an
 * in-memory buffer.
 */
package com.lordeTia.service.export;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.export.dto.ExportInfo;
import com.lordeTia.service.export.dto.ExportedSynchronizations;
import com.lordeTia.service.export.dto.LordeTiaExport;
import com.lordeTia.util.context.ServiceNowUrlProvider;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.transform.stream.StreamResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Component;

/**
 * Writes synchronizations as XML using the marshaller qualified importExportMarshaller. The
 * document is wrapped in LordeTiaExport, whose header records the export time, the ServiceNow
 * URL and the application version.
 */
@Component
public class SynchronizationsXmlExporter implements Exporter<List<SynchronizationEntity>> {

    @Qualifier("importExportMarshaller")
    @Autowired
    private Marshaller marshaller;

    @Autowired
    private ImportExportObjectConverterConverter converter;

    @Autowired
    private ServiceNowUrlProvider serviceNowUrlProvider;

    /**
     * Filled from the applicationVersion property and copied into every export header.
     */
    @Value("${applicationVersion}")
    private String lordeTiaVersion;

    @Override
    public String export(List<SynchronizationEntity> syncsToExport, boolean isV2Api) {
        ExportInfo exportInfo = new ExportInfo();
        // The export date is the moment export is called, not when the synchronizations changed.
        exportInfo.setExportDate(new Date());
        exportInfo.setServiceNowUrl(serviceNowUrlProvider.getValue());
        exportInfo.setLordeTiaVersion(lordeTiaVersion);

        ExportedSynchronizations synchronizations = new ExportedSynchronizations();
        // Output order follows the input list; an empty list still produces a document with a
        // header and no synchronizations.
        for (SynchronizationEntity sync : syncsToExport) {
            synchronizations.add(converter.prepareExportedSynchronization(sync, isV2Api));
        }

        LordeTiaExport lordeTiaExport = new LordeTiaExport();
        lordeTiaExport.setExportInfo(exportInfo);
        lordeTiaExport.setSynchronizations(synchronizations);

        // The whole document is held in memory before being returned as a string.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(os);
        // Only marshalling sits inside the try block, so a failure converting an entity propagates
        // unwrapped.
        try {
            marshaller.marshal(lordeTiaExport, result);
        } catch (Exception e) {
            throw new ExportException("Could not export synchronizations.", e);
        }

        // toString() decodes the bytes with the platform default charset.
        return os.toString();
    }

    /**
     * Setters allow the marshaller, converter and URL provider to be replaced without the Spring
     * container.
     */
    public void setMarshaller(Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    public void setConverter(ImportExportObjectConverterConverter converter) {
        this.converter = converter;
    }

    public void setServiceNowUrlProvider(ServiceNowUrlProvider serviceNowUrlProvider) {
        this.serviceNowUrlProvider = serviceNowUrlProvider;
    }
}

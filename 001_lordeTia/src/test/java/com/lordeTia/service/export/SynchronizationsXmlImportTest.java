/*
 * Sends an ExportedSynchronization through the import/export JAXB marshaller and back.
 * exportAndImport wraps it in a LordeTiaExport, marshals that to an XML string, and gives the
 * string to a SynchronizationsXmlImporter whose unmarshaller field holds the same marshaller. The
 * first test checks that columns, tags and options survive and that options absent from the XML
 * come back filled in. The second checks that a scheduler with both execution-type fields set
 * makes the import fail.
 */
package com.lordeTia.service.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.service.export.dto.ExportedColumn;
import com.lordeTia.service.export.dto.ExportedColumns;
import com.lordeTia.service.export.dto.ExportedOption;
import com.lordeTia.service.export.dto.ExportedOptions;
import com.lordeTia.service.export.dto.ExportedScheduler;
import com.lordeTia.service.export.dto.ExportedSynchronization;
import com.lordeTia.service.export.dto.ExportedSynchronizations;
import com.lordeTia.service.export.dto.ExportedTag;
import com.lordeTia.service.export.dto.LordeTiaExport;

import java.io.StringWriter;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.test.util.ReflectionTestUtils;

class SynchronizationsXmlImportTest {

    @Test
    void exportedColumnsTagsAndOptionsComeBackOnImportWithDefaultsForMissingOptions() throws Exception {
        // A column with length 160, name mapping title and order 3, so the assertions can tell
        // each field came back.
        ExportedColumn column = new ExportedColumn();
        column.setName("short_description");
        column.setType("string");
        column.setLength(160);
        column.setNameMapping("title");
        column.setOrder(3L);
        ExportedColumns columns = new ExportedColumns();
        columns.add(column);
        ExportedTag tag = new ExportedTag();
        tag.setName("itsm");
        tag.setColor("red");
        ExportedOptions options = new ExportedOptions();
        // dbCheckUpdates gives only a key and a value, while startOffset sets useSystemValue to
        // FALSE explicitly, so the round trip shows that the flag survives.
        options.add(new ExportedOption("dbCheckUpdates", "ENABLED"));
        options.add(new ExportedOption("startOffset", "5", Boolean.FALSE));
        ExportedSynchronization sync = new ExportedSynchronization();
        sync.setSynchronizationName("incident");
        sync.setSelectedTable("incident");
        sync.setColumnsToSynchronize(columns);
        sync.setTags(Set.of(tag));
        sync.setOptions(options);
        ExportedSynchronization imported = exportAndImport(sync).getFirst();

        ExportedColumn importedColumn = imported.getColumnsToSynchronize().getFirst();
        assertEquals("short_description", importedColumn.getName());
        assertEquals(160, importedColumn.getLength());
        // The name mapping is read back through getTypeMappings, keyed by column name, and not
        // from the column object.
        assertEquals("title", imported.getColumnsToSynchronize().getTypeMappings().getName("short_description"));
        assertEquals(3L, importedColumn.getOrder());
        // Set equality relies on ExportedTag's equals, so the colour is asserted on its own in the
        // next line.
        assertEquals(Set.of(tag), imported.getTags());
        assertEquals("red", imported.getTags().iterator().next().getColor());
        assertEquals("ENABLED", imported.getOptions().findOptionValueByKey("dbCheckUpdates"));
        ExportedOption startOffset = imported.getOptions().stream().filter(it -> it.getKey().equals("startOffset")).findFirst().orElseThrow();
        assertEquals("5", startOffset.getValue());
        assertEquals(Boolean.FALSE, startOffset.getUseSystemValue());
        // options missing from the file are added with their defaults
        assertEquals("SYSTEM", imported.getOptions().findOptionValueByKey("diffCheckUpdates"));
        assertTrue(imported.getOptions().containsByKey("recordBatchSize"));
        assertNull(imported.getOptions().findOptionValueByKey("recordBatchSize"));
    }

    @Test
    void aSchedulerGivingBothExecutionTypeFieldsIsRejected() {
        ExportedScheduler scheduler = new ExportedScheduler();
        // The incremental field and the general execution type are both set, with different
        // values.
        scheduler.setIncLoadExecutionType(LoadExecutionType.INCREMENTAL_BACKUP);
        scheduler.setExecutionType(LoadExecutionType.INCREMENTAL_SYNCHRONIZATION);
        ExportedSynchronization sync = new ExportedSynchronization();
        sync.setSynchronizationName("incident");
        sync.setSelectedTable("incident");
        sync.setScheduler(scheduler);
        // The validation failure arrives wrapped: the thrown ImportException's cause is expected
        // to be an InvalidImportFileException.
        ImportException e = assertThrows(ImportException.class, () -> exportAndImport(sync));
        assertTrue(e.getCause() instanceof InvalidImportFileException);
    }

    private static ExportedSynchronizations exportAndImport(ExportedSynchronization sync) throws Exception {
        Jaxb2Marshaller marshaller = new ImportExportConfig().importExportMarshaller();
        // Called by hand because no Spring context manages this marshaller, so its
        // InitializingBean step would otherwise not run.
        marshaller.afterPropertiesSet();
        ExportedSynchronizations syncs = new ExportedSynchronizations();
        syncs.add(sync);
        LordeTiaExport export = new LordeTiaExport();
        export.setSynchronizations(syncs);
        StringWriter xml = new StringWriter();
        marshaller.marshal(export, new StreamResult(xml));

        SynchronizationsXmlImporter importer = new SynchronizationsXmlImporter();
        // Puts the marshaller into the importer's private unmarshaller field, so writing and
        // reading share one JAXB configuration.
        ReflectionTestUtils.setField(importer, "unmarshaller", marshaller);
        return importer.doImport(xml.toString());
    }
}

/*
 * Binds one table name and one XML stream writer to a shared XmlExportWriter, so callers can write
 * rows, attachments and the footer without passing both on every call; each method just forwards
 * them.
 */
package com.lordeTia.service.export.dataViewer;

import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.MirrorRow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XmlWriterInstance implements AutoCloseable {

    private final String tableName;

    private final XmlExportWriter xmlExportWriter;

    private final XMLStreamWriter writer;

    public XmlWriterInstance(String tableName, XmlExportWriter xmlExportWriter, XMLStreamWriter writer) {
        this.tableName = tableName;
        this.xmlExportWriter = xmlExportWriter;
        this.writer = writer;
    }

    public void writeRow(MirrorRow row) throws XMLStreamException {
        xmlExportWriter.writeRow(tableName, row, writer);
    }

    public void writeAttachment(AttachmentDto attachment) throws XMLStreamException {
        xmlExportWriter.writeAttachment(tableName, attachment, writer);
    }

    public void writeFooter() throws XMLStreamException {
        xmlExportWriter.writeFooter(writer);
    }


    /**
     * Only releases the writer through XmlExportWriter; it does not write the footer, so
     * writeFooter must be called first when one is needed.
     */
    @Override
    public void close() throws Exception {
        xmlExportWriter.close(writer);
    }
}

/*
 * Writes the XML unload document. create opens a Woodstox stream writer wrapped by
 * ValueSanitizingXmlWriter and an indenting writer, writes the declaration and opens the unload
 * root, and returns an XmlWriterInstance holding the table name, this service and the stream
 * writer. writeRow and writeAttachment then emit sibling records inside that root, and writeFooter
 * closes the root and the document before close flushes and closes the writer. Attachment bodies
 * are split by AttachmentChunker into sys_attachment_doc records that point back to their
 * attachment's sys_id.
 */
package com.lordeTia.service.export.dataViewer;

import com.ctc.wstx.api.InvalidCharHandler;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorRow;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.attachment.AttachmentLoader;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.MirrorRowMapper;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.codehaus.stax2.XMLOutputFactory2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class XmlExportWriter {

    private static final Logger logger = LoggerFactory.getLogger(XmlExportWriter.class);

    /**
     * Every record element written here carries action=INSERT_OR_UPDATE.
     */
    public static final String ACTION_ATTR = "action";
    public static final String INSERT_OR_UPDATE = "INSERT_OR_UPDATE";
    public static final String DISPLAY_VALUE_ATTR = "display_value";
    public static final String UNLOAD = "unload";
    public static final String UNLOAD_DATE_ATTR = "unload_date";

    private final MirrorRowMapper mirrorRowMapper;
    private final SynchronizationService synchronizationService;
    private final AttachmentChunker attachmentChunker;
    private final AttachmentLoader attachmentLoader;

    @Autowired
    public XmlExportWriter(MirrorRowMapper mirrorRowMapper, SynchronizationService synchronizationService,
                           AttachmentChunker attachmentChunker, AttachmentLoader attachmentLoader) {
        this.mirrorRowMapper = mirrorRowMapper;
        this.synchronizationService = synchronizationService;
        this.attachmentChunker = attachmentChunker;
        this.attachmentLoader = attachmentLoader;
    }

    public XmlWriterInstance create(OutputStream os, String tableName, Optional<Timestamp> timestamp) throws XMLStreamException {
        // The header date is the given timestamp, or the time create is called when it is absent,
        // both formatted by DateUtils.formatDateToIso.
        String formattedTimestamp = timestamp.map(DateUtils::formatDateToIso)
                                             .orElseGet(() -> DateUtils.formatDateToIso(Timestamp.from(Instant.now())));

        XMLOutputFactory2 factory = new WstxOutputFactory();
        // replace characters that are invalid in XML with a space
        factory.setProperty(
            "com.ctc.wstx.outputInvalidCharHandler",
            new InvalidCharHandler.ReplacingHandler(' ')
        );

        // Calls pass through the indenting writer first, then ValueSanitizingXmlWriter, then the
        // Woodstox writer that encodes UTF-8 bytes to os.
        XMLStreamWriter baseWriter = factory.createXMLStreamWriter(os, StandardCharsets.UTF_8.name());
        ValueSanitizingXmlWriter valueSanitizingXmlWriter = new ValueSanitizingXmlWriter(baseWriter);
        XMLStreamWriter writer = new IndentingXMLStreamWriter(valueSanitizingXmlWriter);
        // The declaration names the same UTF-8 encoding that was passed to the factory for the
        // bytes.
        writer.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
        writer.writeStartElement(UNLOAD);
        // The unload root stays open until writeFooter, so every row and attachment lands inside
        // it.
        writer.writeAttribute(UNLOAD_DATE_ATTR, formattedTimestamp);

        return new XmlWriterInstance(tableName, this, writer);
    }

    public void writeRow(String tableName, MirrorRow row, XMLStreamWriter writer) throws XMLStreamException {

        writer.writeStartElement(tableName);
        writer.writeAttribute(ACTION_ATTR, INSERT_OR_UPDATE);

        // The true group holds display-value columns and the false group the rest. Only the false
        // group produces elements; the true group only supplies attributes.
        Map<Boolean, MirrorRow> partitioned = mirrorRowMapper.partitionByDisplayValue(row);

        MirrorRow displayValueColumns = partitioned.get(true);
        MirrorRow nonDisplayValueColumns = partitioned.get(false);

        for (Map.Entry<MirrorColumn, Object> entry: nonDisplayValueColumns.entrySet()) {
            MirrorColumn column = entry.getKey();
            Object value = entry.getValue();

            // filter out audit columns
            if (!MirrorColumn.AuditColumn.NONE.equals(column.getAuditColumn())) {
                continue;
            }

            // Elements are named after each column's original name.
            writer.writeStartElement(column.getOriginalName());

            String dvColumnName = "dv_" + column.getOriginalName();
            // Example: column assigned_to with a dv_assigned_to entry in the display group gets
            // display_value set to that value's text, or to an empty string when it is null. The
            // attribute must be written before writeCharacters, because StAX allows attributes
            // only right after a start element.
            if (displayValueColumns.containsColumnName(dvColumnName)) {
                Object displayValue = displayValueColumns.getByColumnName(dvColumnName);
                writer.writeAttribute(DISPLAY_VALUE_ATTR, displayValue != null ? displayValue.toString() : "");
            }

            // A null value leaves an empty element; a Timestamp is ISO-formatted and any other
            // value uses toString.
            if (value != null) {
                if (value instanceof Timestamp ts) {
                    writer.writeCharacters(DateUtils.formatDateToIso(ts));
                } else {
                    writer.writeCharacters(value.toString());
                }
            }

            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

    public void writeAttachment(String tableName, AttachmentDto attachment, XMLStreamWriter writer) throws XMLStreamException {

        // The attachment is resolved through its own related synchronization, which is loaded
        // separately from the table being exported.
        SynchronizationEntity attachmentSync = synchronizationService.findSynchronizationWithDetails(attachment.getRelatedSyncId());

        String attachmentName = attachmentLoader.resolveAttachmentName(attachmentSync, attachment);

        try {
            // The callback receives the loaded file's path. The metadata record is written and
            // closed first, so the chunk records that follow are its siblings, not its children.
            attachmentLoader.loadFile(attachmentSync, attachment, attachmentName, withFileInfo -> {

                    Path path = withFileInfo.path();

                    logger.debug("Processing attachment {}, size: {} bytes",
                            attachment.getFileName(),
                            Files.size(path));

                    writer.writeStartElement("sys_attachment");
                    writer.writeAttribute(ACTION_ATTR, INSERT_OR_UPDATE);

                    writeTextElement(writer, "content_type", FileSystemUtils.detectMimeType(path.toFile()));
                    writeTextElement(writer, "file_name", attachment.getFileName());
                    // size_bytes is measured from the file on disk, not read from the attachment
                    // record.
                    writeTextElement(writer, "size_bytes", String.valueOf(Files.size(path)));
                    writeTextElement(writer, "sys_created_on", formatDateToIso(attachment.getSysCreatedOn()));
                    writeTextElement(writer, "sys_id", attachment.getSysId());
                    // Fixed at 0 for every exported attachment.
                    writeTextElement(writer, "sys_mod_count", "0");
                    writeTextElement(writer, "sys_updated_on", formatDateToIso(attachment.getSysUpdatedOn()));
                    writeTextElement(writer, "table_name", tableName);
                    writeTextElement(writer, "table_sys_id", attachment.getTableSysId());
                    writer.writeEndElement();

                    // Each chunk becomes one sys_attachment_doc record whose sys_attachment field
                    // holds this attachment's sys_id.
                    attachmentChunker.withChunks(
                            path.toFile(),
                            chunk -> writeAttachmentChunk(writer, attachment, chunk)
                    );
            });
        } catch (XMLStreamException e) {
            // Stream errors pass through unchanged. Any other failure, including the
            // LordeTiaException thrown by writeAttachmentChunk, is wrapped with the attachment
            // name.
            throw e;
        } catch (Exception e) {
            throw new LordeTiaException("Error processing attachment: " + attachmentName, e);
        }
    }

    private void writeAttachmentChunk(XMLStreamWriter writer,
                                      AttachmentDto attachment,
                                      AttachmentChunker.AttachmentDocChunk chunk) {
        // Consumer.accept cannot throw checked exceptions, so stream errors are rethrown unchecked
        // here.
        try {
            writer.writeStartElement("sys_attachment_doc");
            writer.writeAttribute(ACTION_ATTR, INSERT_OR_UPDATE);

            writeTextElement(writer, "data", chunk.base64Data());
            writeTextElement(writer, "length", String.valueOf(chunk.length()));
            writeTextElement(writer, "position", String.valueOf(chunk.position()));
            writeTextElement(writer, "sys_attachment", attachment.getSysId());
            // shall be null!
            writeTextElement(writer, "sys_created_by", null);
            writeTextElement(writer, "sys_created_on",
                    formatDateToIso(attachment.getSysCreatedOn()));

            writer.writeEndElement(); // sys_attachment_doc
        } catch (XMLStreamException e) {
            throw new LordeTiaException("Failed to write attachment chunk", e);
        }
    }

    /**
     * A null value gives an empty element instead of leaving the element out.
     */
    private void writeTextElement(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        writer.writeStartElement(name);
        if (value != null) {
            writer.writeCharacters(value);
        }
        writer.writeEndElement();
    }

    /**
     * Closes the unload root opened in create, then ends the document; it must come after the last
     * row or attachment.
     */
    public void writeFooter(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    public void close(XMLStreamWriter writer) throws XMLStreamException {
        writer.flush();
        writer.close();
    }

    private String formatDateToIso(Timestamp timestamp) {
        if (timestamp == null) return "";
        // A null timestamp becomes an empty string. Otherwise a new Timestamp is built from epoch
        // milliseconds, which drops any sub-millisecond nanoseconds before formatting.
        return DateUtils.formatDateToIso(new Timestamp(timestamp.getTime()));
    }
}

/*
 * Streams one synchronization's mirror table as XML. export reads rows from the mirror database in
 * batches, loads the attachments of each batch in one call, and passes rows and attachments to the
 * XmlWriterInstance that XmlExportWriter.create returns. Each row is written and then followed at
 * once by its own attachments, so the output follows fetch order. The newest updated-on value for
 * the filter is looked up first because create stamps it into the document header, and the footer
 * is written only after the last batch.
 */
package com.lordeTia.service.export.dataViewer;

import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorRow;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.SnowObjectService;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.attachment.AttachmentLoader;
import com.lordeTia.util.MirrorRowMapper;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowDataXmlExporter {

    private static final Logger logger = LoggerFactory.getLogger(ServiceNowDataXmlExporter.class);

    private final MirrorDatabases mirrorDatabases;
    private final AuditColumnsConfig auditColumnsConfig;
    private final AttachmentLoader attachmentLoader;
    private final MirrorRowMapper mirrorRowMapper;
    private final XmlExportWriter xmlExportWriter;
    private final SnowObjectService snowObjectService;

    @Autowired
    public ServiceNowDataXmlExporter(MirrorDatabases mirrorDatabases, AuditColumnsConfig auditColumnsConfig,
                                     AttachmentLoader attachmentLoader,
                                     MirrorRowMapper mirrorRowMapper, XmlExportWriter xmlExportWriter,
                                     SnowObjectService snowObjectService) {
        this.mirrorDatabases = mirrorDatabases;
        this.auditColumnsConfig = auditColumnsConfig;
        this.attachmentLoader = attachmentLoader;
        this.mirrorRowMapper = mirrorRowMapper;
        this.xmlExportWriter = xmlExportWriter;
        this.snowObjectService = snowObjectService;
    }

    /**
     * Any failure after the writer is created is rethrown as LordeTiaException. The lookups
     * before it, including the newest updated-on query, propagate unchanged.
     */
    public void export(SynchronizationEntity sync, ConditionGroup filterConditions, OutputStream os) {
        logger.info("Starting export for sync {}", sync.getSnowObject().getName());

        // The mirror database is chosen by the synchronization's mirrorDbId, and its service runs
        // every query of this export.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId());
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();

        // Uses the same filter as the data query. An empty Optional makes create use the current
        // time instead.
        Optional<Timestamp> newestUpdatedOn = mirrorDatabaseService.getNewestUpdatedOn(sync.getMirrorTableName(), filterConditions);

        // Try-with-resources closes the writer whether the export succeeds or fails; writeFooter
        // is reached only after the loop ends normally.
        try (XmlWriterInstance writer = xmlExportWriter.create(os, sync.getSnowObject().getName(), newestUpdatedOn)) {
            // Rows per fetch come from the mirror database's configured read batch size.
            int batchSize = mirrorDatabaseWrapper.getMirrorDbConfiguration().batchSizes().getDbReadBatchSize();

            // Looked up once by name and reused for the attachment query of every batch.
            List<SnowObjectEntity> snowObjectEntityList = snowObjectService.findByName(sync.getSnowObject().getName());

            // A null cursor starts the first fetch; after that it holds the last sys_id of the
            // previous batch.
            String lastSysId = null;

            // keyset pagination by sys_id until an empty batch is returned
            while (true) {
                List<MirrorRow> batch = fetchDataBatch(sync, filterConditions, lastSysId, batchSize, mirrorDatabaseService);
                if (batch.isEmpty()) {
                    break;
                }

                List<String> batchSysIds = getSysIds(batch);
                // One attachment query per batch, keyed by row sys_id, instead of one per row.
                Map<String, List<AttachmentDto>> attachmentsBatch =
                        attachmentLoader.loadAttachmentsByTableSysId(sync, snowObjectEntityList, batchSysIds);

                for (MirrorRow row : batch) {
                    writer.writeRow(row);
                    writeAttachments(attachmentsBatch, row, writer);
                }

                lastSysId = getLastSysId(batch);
            }

            writer.writeFooter();
            logger.info("Export completed successfully for sync {}", sync.getSnowObject().getName());
        } catch (Exception e) {
            throw new LordeTiaException("Failed to export XML", e);
        }
    }

    private List<MirrorRow> fetchDataBatch(SynchronizationEntity sync, ConditionGroup filterConditions,
                                             String lastSysId, int batchSize,
                                             MirrorDatabaseService mirrorDatabaseService) {

        // Raw rows come back as column-name maps, and mirrorRowMapper converts each one for this
        // synchronization.
        List<Map<String, Object>> batch = mirrorDatabaseService.getTableData(
                sync.getMirrorTableName(),
                batchSize,
                SysColumns.getDefault(),
                lastSysId,
                null,
                filterConditions
        );

        return batch.stream()
            .map(row -> {
                MirrorRow mappedRow = mirrorRowMapper.mapToMirrorRow(sync, row);
                // adds the updated-on audit column to the mapped row
                mappedRow.put(MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig),
                        sync.getSnowObject().getColumns().findByName(auditColumnsConfig.getUpdatedOnColumnName()));
                return mappedRow;
            })
            .toList();
    }

    private void writeAttachments(Map<String, List<AttachmentDto>> attachmentsBatch, MirrorRow row, XmlWriterInstance writer) throws XMLStreamException {
        // A row with no sys_id is still written but gets no attachment elements.
        String sysId = row.getAs(MirrorColumn.getSysIdColumn(), String.class);
        if (sysId == null) {
            return;
        }

        // Rows with no entry in the map get an empty list and are logged as having 0 attachments.
        List<AttachmentDto> attachments = attachmentsBatch.getOrDefault(sysId, new ArrayList<>());
        logger.debug("Found {} attachments for {}", attachments.size(), sysId);

        for (AttachmentDto att : attachments) {
            writer.writeAttachment(att);
        }
    }

    /**
     * Keeps only String values, so a row with a null or non-String sys_id adds no id to the
     * attachment query or to the cursor.
     */
    private List<String> getSysIds(List<MirrorRow> batch) {
        return batch.stream()
                .map(row -> row.getByColumnName(MirrorColumn.getSysIdColumn()))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .toList();
    }

    private String getLastSysId(List<MirrorRow> batch) {
        List<String> sysIds = getSysIds(batch);
        // The last String sys_id in batch order becomes the cursor; for example, a batch ending
        // with ids a1 and b7 gives b7. The method returns null when no row has one.
        return sysIds.isEmpty() ? null : sysIds.getLast();
    }
}

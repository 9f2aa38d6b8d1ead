/*
 * Stores the content of attachment rows and turns the other cells into column values. For each
 * cell, processCell receives the row's sys_id and position. The data column is logged, turned into
 * UTF-8 bytes and passed to a new storage chain built on the shared temporary attachment directory
 * and logger. Every other column is added to the row after the inherited conversion.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.attachment.logger.AttachmentLogger;
import com.lordeTia.ws.unmarshaller.generic.attachment.AttachmentStorage;
import com.lordeTia.ws.unmarshaller.generic.attachment.Base64DecodingFileAttachmentStorage;
import com.lordeTia.ws.unmarshaller.generic.attachment.GzippedFileAttachmentStorage;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generic record list attachment unmarshaller implementation.
 * <p>
 * The value of the data column is base64-decoded and stored gzipped in the temporary attachment directory.
 * Values of other columns are prepared as values of the <code>sys_attachment</code> table.
 * </p>
 */
@Component
public class GenericAttachmentRecordListUnmarshallerImpl extends AbstractGenericRecordListUnmarshaller<AttachmentRecordList> implements GenericAttachmentRecordListUnmarshaller {
    /**
     * Only a column whose name equals this exactly, case included, is handled as attachment
     * content, and it is never added to the row.
     */
    private static final String DATA_COLUMN_NAME = "data";

    @Autowired
    private AttachmentTmpDirectory attachmentTmpDirectory;

    @Autowired
    private AttachmentLogger attachmentLogger;

    @Override
    Class<AttachmentRecordList> getTargetClass() {
        return AttachmentRecordList.class;
    }

    /**
     * Returns the string unchanged, so outside callers get raw values; processCell instead calls
     * the inherited version for non-data columns.
     */
    @Override
    public Object prepareValue(String tableName, String columnName, String value, MirrorColumns columns, Map<String, MirrorColumn> mirrorColumnsByOriginalName, Long mirrorDbId, DataFormat dataFormat) {
        return value;
    }

    @Override
    public void processCell(String columnName, String value, RecordRow record, MirrorColumns columns, Map<String, MirrorColumn> mirrorColumnsByOriginalName, String sysId, int position, Long mirrorDbId) {
        if (DATA_COLUMN_NAME.equals(columnName)) {
            this.attachmentLogger.attachmentReceived(sysId, position, value);
            // A null cell becomes zero bytes rather than being skipped, so storage still runs for
            // that sys_id and position.
            final byte[] valueBytes = value != null ? value.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A fresh chain is built for each data cell, with the base64-decoding storage wrapping
            // the gzipped file storage, so store is called on the decoding layer first.
            AttachmentStorage attachmentStorage = new Base64DecodingFileAttachmentStorage(new GzippedFileAttachmentStorage(attachmentTmpDirectory, attachmentLogger), attachmentLogger);
            attachmentStorage.store(sysId, valueBytes, position);
        } else {
            // The table name is fixed and the data format is null, so conversion uses the
            // sys_attachment column rules whatever table the rows came from.
            record.addColumn(columnName, super.prepareValue("sys_attachment", columnName, value, columns, mirrorColumnsByOriginalName, mirrorDbId, null));
        }
    }

}

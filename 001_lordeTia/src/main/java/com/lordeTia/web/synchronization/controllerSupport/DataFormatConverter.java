/*
 * Derives the DataFormat of an existing synchronization from which mirror endpoints it has set
 * and, when it writes only to a file system, from the kind of ServiceNow object it targets. The
 * class is a static utility, and its private constructor prevents instances.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.BackupSupport;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

public class DataFormatConverter {
    private DataFormatConverter() {
    }

    public static DataFormat syncToDataFormat(SynchronizationEntity sync) {
        DataFormat dataFormat;
        // Cases: database only gives DATABASE_TABLE; file system only is decided by the object
        // kind; both set gives FILES; anything else gives DATABASE_TABLE. Note that the second
        // test reads getMirrorDbId rather than getMirrorDb.
        if (sync.getMirrorDb() != null && sync.getMirrorFs() == null) {
            dataFormat = DataFormat.DATABASE_TABLE;
        } else if (sync.getMirrorDbId() == null && sync.getMirrorFs() != null) {
            if (sync.getSnowObject() instanceof SnowAttachmentEntity || sync.getSnowObject() instanceof SnowArchiveAttachmentEntity) {
                dataFormat = DataFormat.FILES;
            } else if (sync.getSnowObject() instanceof BackupSupport backupSupport) {
                dataFormat = backupSupport.getFormat() == BackupFormat.XML ? DataFormat.XML_FILES_PACKAGE : DataFormat.CSV_FILES_PACKAGE;
            } else {
                // Uses the format stored on the object and falls back to CSV_FILES when none is
                // recorded.
                if (sync.getSnowObject().getDataFormat() != null) {
                    dataFormat = sync.getSnowObject().getDataFormat();
                } else {
                    dataFormat = DataFormat.CSV_FILES;
                }
            }
        } else if (sync.getMirrorDb() != null && sync.getMirrorFs() != null) {
            dataFormat = DataFormat.FILES;
        } else {
            dataFormat = DataFormat.DATABASE_TABLE;
        }
        return dataFormat;
    }
}

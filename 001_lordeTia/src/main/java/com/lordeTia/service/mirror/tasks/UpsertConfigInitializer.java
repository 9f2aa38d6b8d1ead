/*
 * Builds the UpsertConfig for one sync from the truncation permission, backup and attachment
 * flags, column metadata, update and insert switches, the source object and the sync itself.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;

/**
 * Responsible for configuration of connector truncation and update-values behaviour.
 */
public interface UpsertConfigInitializer {

    /**
     * truncationAllowedOnSync is a Boolean and may be null.
     */
    UpsertConfig init(Boolean truncationAllowedOnSync, boolean isBackupSync, boolean isAttachmentSync, ColumnsFromDb columnFromDbs, MirrorColumns mirrorColumns, boolean checkUpdates,
                      boolean allowInserts, boolean checkUpdateValues, AbstractSncObject sncObject, SynchronizationEntity sync);
}

/*
 * Decides which mirror columns the fast delete keeps in the mirror and which columns it downloads.
 * For persisted columns, it looks up the database type of the sync's priority mirror database and
 * branches on it. Database mirrors get the ID column, plus deleted_on when deleting via
 * intermediary files. Other mirrors get ID and created_on, plus the shard name when rotating to a
 * single table. The three download helpers return fixed column sets.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MirrorColumnsForDeleteImpl implements MirrorColumnsForDelete {

    @Autowired
    private MirrorAuditColumns mirrorAuditColumns;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public MirrorColumns getColumnsToPersist(
            SynchronizationEntity sync,
            boolean usesDeleteViaIntermediaryFiles
    ) {
        // The mirror type comes from the sync's priority mirror database, not from the job.
        DatabaseType databaseType = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).info().type();
        if (DatabaseType.isDatabase(databaseType)) {
            MirrorColumns.Builder mirrorColumnsBuilder = new MirrorColumns.Builder();
            mirrorColumnsBuilder.add(MirrorColumn.getIdColumnDefinition());
            // Example: a database mirror with intermediary files yields ID and deleted_on; without
            // them, only ID.
            if (usesDeleteViaIntermediaryFiles) {
                mirrorColumnsBuilder.add(mirrorAuditColumns.getDeletedOnAuditColumn());
            }
            return mirrorColumnsBuilder.build();
        } else {
            MirrorColumns.Builder mirrorColumnsBuilder = new MirrorColumns.Builder();
            mirrorColumnsBuilder.add(MirrorColumn.getIdColumnDefinition());
            mirrorColumnsBuilder.add(mirrorAuditColumns.getCreatedOnAuditColumn());
            // Example: a non-database mirror rotating to a single table yields three columns: ID,
            // created_on and shard name. Any other rotation yields the first two. The
            // intermediary-files flag is ignored in this branch.
            if (sync.getRotation() == Rotation.TO_SINGLE_TABLE) {
                mirrorColumnsBuilder.add(mirrorAuditColumns.getShardNameAuditColumn());
            }
            return mirrorColumnsBuilder.build();
        }
    }

    @Override
    public MirrorColumns getSysAuditDeleteColumnsToDownload() {
        // A fixed pair that does not depend on the sync; the same holds for the two methods below.
        return MirrorColumns.of(
                MirrorColumn.getIdColumnDefinition(),
                new MirrorColumn("documentkey")
        );
    }

    @Override
    public MirrorColumns getSysArchiveColumnsToDownload() {
        return MirrorColumns.of(
                MirrorColumn.getIdColumnDefinition(),
                new MirrorColumn("id")
        );
    }

    @Override
    public MirrorColumns getArTableColumnsToDownload() {
        return MirrorColumns.of(MirrorColumn.getIdColumnDefinition());
    }
}

/*
 * Builds an `AttachmentReplicationContextSupport` for one mirror job. It resolves the object-name
 * column, looks up the table data provider through the strategy registry, and creates an
 * `ObjectNameLoader` over the job's main table. It then packages the table name, user query and
 * sys columns as the table to mirror. The batch size comes from the job's performance settings and
 * the global attachment config is passed through.
 */
package com.lordeTia.service.mirror.replication.impl.attachments;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.attachment.ObjectNameProvider;
import com.lordeTia.service.mirror.attachment.paginator.ObjectNameLoader;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.replication.impl.attachments.config.GlobalAttachmentReplicationConfig;
import com.lordeTia.service.strategy.Strategy;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class AttachmentReplicationContextSupportFactory {

    private final ObjectNameProvider objectNameProvider;
    private final Strategy strategy;
    private final GlobalAttachmentReplicationConfig globalAttachmentReplicationConfig;

    public AttachmentReplicationContextSupportFactory(final ObjectNameProvider objectNameProvider, final Strategy strategy, final GlobalAttachmentReplicationConfig globalAttachmentReplicationConfig) {
        this.objectNameProvider = objectNameProvider;
        this.strategy = strategy;
        this.globalAttachmentReplicationConfig = globalAttachmentReplicationConfig;
    }

    public AttachmentReplicationContextSupport create(final MirrorJobData jobData) {
        // Passes a null key list, so the resulting support reports no mirrored-table keys and must
        // not be polled.
        return create(jobData, null);
    }

    public AttachmentReplicationContextSupport create(final MirrorJobData jobData, final Collection<String> tableToMirrorSysIds) {
        // The job's `SncObject` must be a `Table`; any other type fails this cast with a
        // `ClassCastException`.
        final String objectNameColumn = objectNameProvider.get((Table) jobData.getSncObject(), jobData.getOptions());

        // Looks up the key-based data provider registered for the `TABLE` entity type; the
        // `ObjectNameLoader` uses it to read the mirrored table.
        final KeyBasedDataProviderService dataProviderTables = strategy.find(SnowEntityDefinitionType.TABLE, KeyBasedDataProviderService.class);
        final ObjectNameLoader objectNameLoader = new ObjectNameLoader(objectNameColumn, dataProviderTables, jobData.getSncTable().getMainTable(), jobData.getOptions().getAttachmentNames());
        // The job's `keyBatchSize` becomes the maximum number of sys_ids returned by each
        // `pollMirroredTableSysIds` call.
        return new AttachmentReplicationContextSupport(objectNameLoader, new AttachmentsReplicationContext.SncTableToMirror(jobData.getSncTable().getName(), jobData.getEncodedQuery().getUserQuery(), jobData.getSncTable().getMainTable().getSysColumns()), tableToMirrorSysIds, jobData.getPerformance().keyBatchSize(), globalAttachmentReplicationConfig);
    }
}

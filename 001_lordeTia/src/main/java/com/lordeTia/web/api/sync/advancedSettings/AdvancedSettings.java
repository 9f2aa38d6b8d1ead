/*
 * Spring bean that moves a synchronization's advanced settings between the stored
 * SynchronizationEntity and the web AdvancedSettingsForm. init makes sure the incremental column
 * is set up and returns the reloaded entity, loadFromDb fills a form from it, validate checks a
 * submitted form, and persist writes the form back inside an audit callback.
 * loadFieldsUnavailableForEditing hands off to AdvancedSettingsVisibility, which in turn calls
 * loadFromDb on a scratch form so that fields hidden for this sync are reset to their stored
 * values.
 */
package com.lordeTia.web.api.sync.advancedSettings;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.LogLevel;
import com.lordeTia.domain.synchronization.options.SynapseIndexTypeOption;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.audit.sync.AuditSyncUpdatedEventCallback;
import com.lordeTia.service.mirror.attachment.ObjectNameProvider;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.PropertyEnum;
import com.lordeTia.web.settings.form.SyncOptionEnum;
import com.lordeTia.web.synchronization.form.AdvancedSettingsForm;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;

@Component
public class AdvancedSettings {
    @Autowired
    private SynchronizationService syncService;
    @Autowired
    private AuditSyncUpdatedEventCallback auditSyncUpdatedEventCallback;
    @Autowired
    private Strategy strategy;
    @Autowired
    private ObjectNameProvider objectNameProvider;
    @Autowired
    private ValidatorProvider validatorProvider;

    public SynchronizationEntity init(Long syncId) {
        // init incremental column
        syncService.initIncrementalColumn(syncId);

        // reload with the incremental column
        return syncService.findSynchronizationWithDetails(syncId);
    }

    /**
     * Copies each advanced option from the entity into the form, turning stored options into the
     * form's enums and numbers into strings. When an Optional is absent, the start offset, read
     * replica name and batch sizes leave the form's existing value untouched. The custom columns
     * and the attachment record directory are set to an empty string instead.
     */
    public void loadFromDb(SynchronizationEntity sync, AdvancedSettingsForm form) {
        form.setConsistencyCheckAllowed(SyncOptionEnum.fromOption(sync.isConsistencyCheckAllowed()));
        form.setDownloadAllUpdatedRecords(EnabledDisabledEnum.fromBoolean(sync.isCheckRecordsMatchingQuery()));
        form.setIncrementalColumn(sync.getIncrementalColumn());
        form.setDiffCheckUpdates(PropertyEnum.fromCheckUpdates(sync.getDiffCheckUpdates()));
        form.setDatabaseCheckUpdates(PropertyEnum.fromCheckUpdates(sync.getDbCheckUpdates()));
        form.setArchivePluginAllowed(SyncOptionEnum.fromOption(sync.getOptions().getArchivePlugin()));
        form.setIndexReplicationAllowed(sync.getOptions().getIndexReplication().toPropertyEnum());
        Optional<Integer> startOffsetInSeconds = sync.getOptions().getStartOffsetInSeconds();
        startOffsetInSeconds.ifPresent(val -> form.setStartOffsetInSeconds(String.valueOf(val)));
        form.setAutoSchemaUpdateFillInDefaultValue(sync.getOptions().getAutoSchemaUpdateFillInDefaultValue().toPropertyEnum());
        form.setAutoSchemaUpdateKeepDeletedColumns(sync.getOptions().getAutoSchemaUpdateKeepDeletedColumns().toPropertyEnum());
        form.setRecordsDelete(sync.getOptions().getRecordsDelete());
        form.setCustomColumnsToPreserve(sync.getOptions().getCustomColumnsToPreserve().orElse(""));
        form.setTruncationAllowed(SyncOptionEnum.fromOption(sync.getOptions().getTruncation()));
        form.setWarningOnMissingColumnsAllowed(SyncOptionEnum.fromOption(sync.getOptions().getMissingColumnsWarning()));
        form.setCountEnabled(SyncOptionEnum.fromOption(sync.getOptions().getCountEnabled()));
        form.setAttachmentRecordDir(sync.getOptions().getAttachmentRecordDir().orElse(""));
        form.setAttachmentsDirNamingStrategy(sync.getOptions().getAttachmentsDirNamingStrategy());
        form.setAttachmentsFileNamingStrategy(sync.getOptions().getAttachmentsFileNamingStrategy());
        form.setAttachmentsAlgorithm(sync.getOptions().getAttachmentAlgorithm());
        // An attachment sync with no stored record directory gets a default one. Example: an
        // absent directory becomes "" through orElse, so the name is taken from ObjectNameProvider
        // for the table object looked up by the sync's snow object name.
        if (sync.isAnyAttachmentType() && ("".equals(form.getAttachmentRecordDir()) || form.getAttachmentRecordDir() == null)) {
            SncObjectService<Table> sncObjectService = strategy.find(SnowEntityDefinitionType.TABLE, SncObjectService.class);
            form.setAttachmentRecordDir(objectNameProvider.getDefault(sncObjectService.getSncObject(sync.getSnowObject().getName())));
        }
        form.setUseTmpTables(sync.getCleanAndSyncToTmpTable());
        form.setReadReplicaState(SyncOptionEnum.fromOption(sync.getOptions().getReadReplicaState()));
        Optional<String> readReplicaName = sync.getOptions().getReadReplicaName();
        readReplicaName.ifPresent(form::setReadReplicaName);
        Optional<Integer> keyBatchSize = sync.getOptions().getKeyBatchSize();
        keyBatchSize.ifPresent(val -> form.setKeyBatchSize(String.valueOf(val)));
        Optional<Integer> recordBatchSize = sync.getOptions().getRecordBatchSize();
        recordBatchSize.ifPresent(val -> form.setRecordBatchSize(String.valueOf(val)));
        form.setLogLevel(sync.getOptions().getLogLevel());
        form.setSynapseIndexType(sync.getOptions().getSynapseIndexType());
        form.setPerformanceApiCountType(sync.getOptions().getPerformanceApiCountType());
    }

    /**
     * Computes which fields are hidden for this sync and target, then overwrites each hidden field
     * in the form with its stored value. As a result, persist never receives edits made to fields
     * the page does not show.
     */
    public void loadFieldsUnavailableForEditing(AdvancedSettingsForm form, SynchronizationEntity sync, MirrorDbConfiguration mirrorDbConfiguration) {
        AdvancedSettingsVisibility advancedSettingsVisibility = new AdvancedSettingsVisibility(mirrorDbConfiguration, sync);
        advancedSettingsVisibility.fillInDefaultValuesOfInvisibleFields(form, this);
    }

    /**
     * Looks up the validator by name on each call: a database target uses the advanced settings
     * rules, any other target uses the storage rules. Both report their errors into bindingResult.
     */
    public void validate(AdvancedSettingsForm form, BindingResult bindingResult, boolean targetUsesDb) {
        if (targetUsesDb) {
            validatorProvider.getValidator("advancedSettingsValidator").validate(form, bindingResult);
        } else {
            validatorProvider.getValidator("advancedSettingsForStorageValidator").validate(form, bindingResult);
        }
    }

    /**
     * Every form value goes to the service in one call, run through auditSyncUpdatedEventCallback
     * with the sync id. A null numeric string is passed as null, not zero. An empty or non-numeric
     * string makes Integer.valueOf throw NumberFormatException before the update runs. A missing
     * log level or Synapse index type is stored as SYSTEM.
     */
    public void persist(Long syncId, AdvancedSettingsForm form) {
        auditSyncUpdatedEventCallback.run(syncId, () -> {
            syncService.updateAdvancedSettings(syncId, SyncOptionEnum.toOption(form.getConsistencyCheckAllowed()),
                    form.getDownloadAllUpdatedRecords().getValue(), form.getIncrementalColumn(),
                    PropertyEnum.toCheckUpdates(form.getDiffCheckUpdates()), PropertyEnum.toCheckUpdates(form.getDatabaseCheckUpdates()),
                    SyncOptionEnum.toOption(form.getArchivePluginAllowed()),
                    form.getStartOffsetInSeconds() == null ? null : Integer.valueOf(form.getStartOffsetInSeconds()),
                    PropertyEnum.toOption(form.getAutoSchemaUpdateFillInDefaultValue()),
                    PropertyEnum.toOption(form.getAutoSchemaUpdateKeepDeletedColumns()),
                    form.getRecordsDelete(), form.getCustomColumnsToPreserve(),
                    SyncOptionEnum.toOptionUseSystemIfEmpty(form.getTruncationAllowed()),
                    SyncOptionEnum.toOption(form.getWarningOnMissingColumnsAllowed()),
                    SyncOptionEnum.toOption(form.getCountEnabled()), form.getAttachmentRecordDir(),
                    form.getAttachmentsDirNamingStrategy(), form.getAttachmentsFileNamingStrategy(),
                    form.getAttachmentsAlgorithm(), form.getUseTmpTables(),
                    SyncOptionEnum.toOption(form.getReadReplicaState()), form.getReadReplicaName(),
                    PropertyEnum.toOption(form.getIndexReplicationAllowed()),
                    form.getKeyBatchSize() == null ? null : Integer.valueOf(form.getKeyBatchSize()),
                    form.getRecordBatchSize() == null ? null : Integer.valueOf(form.getRecordBatchSize()),
                    form.getLogLevel() == null ? LogLevel.SYSTEM : form.getLogLevel(),
                    form.getSynapseIndexType() == null ? SynapseIndexTypeOption.SYSTEM : form.getSynapseIndexType(),
                    form.getPerformanceApiCountType());
            // The callback takes a value-returning lambda; the update produces no result, so null
            // is returned.
            return null;
        });
    }
}

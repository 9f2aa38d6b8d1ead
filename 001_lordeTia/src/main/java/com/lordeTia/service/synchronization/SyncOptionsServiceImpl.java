/*
 * Resolves sync option values and falls back to system settings when a sync has no value of its
 * own or asks for the system value. The start offset comes from an injected property, and boolean
 * options come from the sync or from PropertiesAccessor. The schema update config combines those
 * booleans with a workflow rule. initAttachmentRecordDir fills a missing directory option inside a
 * transaction.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SyncOptionEntities;
import com.lordeTia.domain.synchronization.SyncOptionEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SyncOptionsServiceImpl implements SyncOptionsService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Injected by Spring after construction from the replication start offset property.
     */
    @Value("${lordeTia.replication.startOffsetInSeconds}")
    private Integer systemSettingsStartOffset;

    private final PropertiesAccessor propertiesAccessor;

    private final SynchronizationDao syncDao;

    @Autowired
    public SyncOptionsServiceImpl(PropertiesAccessor propertiesAccessor, SynchronizationDao synchronizationDao) {
        this.propertiesAccessor = propertiesAccessor;
        this.syncDao = synchronizationDao;
    }

    @Override
    public Integer getStartOffset(Optional<Integer> syncValue) {
        // Any present value wins, including 0. The system offset is used only when the Optional is
        // empty.
        return syncValue
            .orElseGet(() -> systemSettingsStartOffset);
    }


    @Override
    public Boolean getBooleanValue(String key, SyncOptionEntities syncOptions) {
        SyncOptionEntity syncOptionEntity = syncOptions.get(key);

        Boolean value;

        // A missing option, or one flagged to use the system value, reads the property under the
        // same key.
        if (syncOptionEntity == null || syncOptionEntity.getUseSystemValue()) {
            value = propertiesAccessor.getProperty(key, Boolean.class);
        } else {
            // Boolean.valueOf yields true only for "true" ignoring case. Null or any other text
            // gives false.
            value = Boolean.valueOf(syncOptionEntity.getValue());
        }

        return value;
    }

    @Override
    public AutoSchemaUpdateConfig getAutoSchemaUpdateConfig(SynchronizationEntity sync) {
        return getAutoSchemaUpdateConfig(sync.getAutoSchemaUpdate(), sync.getOptions(), sync.getWorkflow());
    }

    @Override
    public AutoSchemaUpdateConfig getAutoSchemaUpdateConfig(AutoSchemaUpdate autoSchemaUpdate, SyncOptionEntities syncOptionEntities, Workflow workflow) {
        Option fillInDefaultValueSync = syncOptionEntities.getAutoSchemaUpdateFillInDefaultValue();
        boolean fillInDefaultValue;

        // The ARCHIVE workflow forces false whatever the option says. SYSTEM reads the property
        // with a default of true. Any value other than ENABLED gives false.
        if (workflow == Workflow.ARCHIVE) {
            fillInDefaultValue = false;
        } else if (fillInDefaultValueSync == Option.SYSTEM) {
            fillInDefaultValue = propertiesAccessor.getProperty("lordeTia.replication.autoSchemaUpdate.fillInDefaultValue", Boolean.class, true);
        } else {
            fillInDefaultValue = fillInDefaultValueSync == Option.ENABLED;
        }

        // Argument order is addNewColumns, fillInDefaultValue, keepDeletedColumns. Each of the two
        // booleans is resolved through getBooleanValue.
        return new AutoSchemaUpdateConfig(
            autoSchemaUpdate,
            getBooleanValue("lordeTia.replication.autoSchemaUpdate.addNewColumns", syncOptionEntities),
            fillInDefaultValue,
            getBooleanValue("lordeTia.replication.autoSchemaUpdate.keepDeletedColumns", syncOptionEntities)
        );
    }

    @Override
    @Transactional
    public void initAttachmentRecordDir(Long syncId, String objectNameColumn) {
        SynchronizationEntity sync = this.syncDao.findById(syncId);

        Optional<String> value = sync.getOptions().getAttachmentRecordDir();
        // Fills the option only when it is absent or empty, so a non-empty value set earlier is
        // never overwritten. The setter acts on the entity loaded in this transaction, and no save
        // call follows.
        if(!value.isPresent() || "".equals(value.get())) {
            sync.getOptions().setAttachmentRecordDir(objectNameColumn);
        } else {
            logger.trace("[syncId={}] Attachment Record Dir option has already been initialized.", syncId);
        }
    }
}

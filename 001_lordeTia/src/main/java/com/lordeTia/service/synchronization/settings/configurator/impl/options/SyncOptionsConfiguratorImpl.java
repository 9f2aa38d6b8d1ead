/*
 * Copies option values submitted in a form onto a synchronization's option map, then lets
 * subclasses adjust the map and stores any option entities that have no id yet. Each form option
 * reuses the stored entity with the same key or creates one bound to the synchronization, and gets
 * its value and use-system-value flag overwritten. A fixed set of keys is skipped, so those stored
 * options keep their current values. The post-process hook runs before persistence, so options it
 * adds are stored along with the new ones from the form.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.options;

import com.lordeTia.dao.SyncOptionDao;
import com.lordeTia.domain.synchronization.SyncOptionEntities;
import com.lordeTia.domain.synchronization.SyncOptionEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.settings.configurator.SyncOptionsConfigurator;
import com.lordeTia.web.synchronization.form.OptionForm;
import com.lordeTia.web.synchronization.form.OptionsForm;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(SyncOptionsConfiguratorImpl.ORDER)
public class SyncOptionsConfiguratorImpl implements SyncOptionsConfigurator
{
    public static final int ORDER = 100;
    /**
     * Form options with these keys are never copied, so any stored values for them stay as they
     * are.
     */
    private static final List<String> ignores = Arrays.asList(
            "dbCheckUpdates",
            "diffCheckUpdates",
            "cleanAndSyncToTmpTable",
            "rotation"
    );

    @Autowired
    private SyncOptionDao syncOptionDao;

    @Override
    public void configure(SynchronizationEntity sync, OptionsForm form, ConfigurationContext ctx)
    {
        SyncOptionEntities syncOptions = sync.getOptions();
        // A null form counts as an empty option list: the loop is skipped, but the hook and
        // persistence below still run.
        List<OptionForm> formOptions = form != null ? form.getOptions() : List.of();

        for (OptionForm optionForm : formOptions)
        {
            if (ignores.contains(optionForm.getKey()))
                continue;

            // An existing entity is updated in place; a missing key gets a new entity linked to
            // this synchronization and keyed by the form key.
            SyncOptionEntity syncOptionEntity = syncOptions.get(optionForm.getKey());
            if (syncOptionEntity == null) {
                syncOptionEntity = new SyncOptionEntity();
                syncOptionEntity.setSync(sync);
                syncOptionEntity.setKey(optionForm.getKey());
            }
            syncOptionEntity.setValue(optionForm.getValue());
            syncOptionEntity.setUseSystemValue(optionForm.getUseSystemValue());

            // For an existing entity this puts the same object back under its own key; for a new
            // one it adds it to the map.
            syncOptions.put(syncOptionEntity.getKey(), syncOptionEntity);
        }
        postProcessSyncOptions(syncOptions, ctx);
        // Runs after the hook so that options added there are persisted too.
        persistNewOptions(sync, syncOptions);
    }

    /**
     * Extension point called after the form values are applied; the default does nothing.
     */
    protected void postProcessSyncOptions(SyncOptionEntities syncOptions, ConfigurationContext ctx) {
    }

    private void persistNewOptions(SynchronizationEntity sync, SyncOptionEntities syncOptions) {
        // synchronization is already persisted
        if (sync.getEntityId() != null) {
            for (SyncOptionEntity syncOptionEntity : syncOptions.values()) {
                // Only entities without an id are passed to the DAO, and only when the
                // synchronization itself already has an id.
                if (syncOptionEntity.getEntityId() == null) {
                    syncOptionDao.persist(syncOptionEntity);
                }
            }
        }
    }

    @Override
    public boolean supports(Object type)
    {
        // Matches any type, so this configurator applies to every synchronization.
        return true;
    }

}

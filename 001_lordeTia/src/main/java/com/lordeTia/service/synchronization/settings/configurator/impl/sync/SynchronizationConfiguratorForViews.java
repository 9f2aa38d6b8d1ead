/*
 * Configures view synchronizations with the common steps, plus extra fields on the view entity. It
 * copies the form's synchronization type and master table onto the view. It does not call the
 * default hook, which does nothing.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.sync;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationConfiguratorForViews extends AbstractSynchronizationConfigurator {

    @Override
    protected SnowEntityDefinitionType getSupportedType() {
        return SnowEntityDefinitionType.VIEW;
    }

    @Override
    protected void fillObjectSpecificFields(SynchronizationEntity sync, SynchronizationSettingsForm settings) {
        // The cast throws ClassCastException unless the entity's snow object is a view entity.
        SnowViewEntity snowView = (SnowViewEntity) sync.getSnowObject();
        snowView.setSynchronizationType(settings.getSynchronizationType());
        snowView.setMasterTable(settings.getMasterTable());
    }
}

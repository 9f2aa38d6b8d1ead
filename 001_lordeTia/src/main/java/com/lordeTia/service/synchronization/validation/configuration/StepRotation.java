/*
 * Configuration-test step for TABLE and BACKUP types that compares whether the object is rotated
 * in the remote instance with whether rotation is enabled in the input.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;

import org.springframework.stereotype.Component;

@Component
public class StepRotation extends AbstractConfigurationTestStep {
    @Override
    protected String getStepName() {
        return "rotation";
    }

    @Override
    protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
        return context.getInput().getType() == SnowEntityDefinitionType.TABLE || context.getInput().getType() == SnowEntityDefinitionType.BACKUP;
    }

    @Override
    public void test(ConfigurationInfo info, ConfigurationTestContext context) {
        String snowObjectName = context.getInput().getSncObjectName();
        TableRotationGroup tableRotation = sncService.findTableRotation(snowObjectName);

        // A null rotation group gives the not-rotated success info. A rotated table whose rotation
        // is disabled or unset gets a warning, and its key depends on whether the context holds a
        // sync.
        if (tableRotation == null) {
            addInfo(getMessageKey("resultOkNotRotatedInSn"));
        } else if (!Rotation.isEnabledNullSafe(context.getInput().getRotation())) {
            addWarning(getMessageKey(context.getSync() != null ? "existingSyncRotationNotUsed" : "newSyncRotationNotUsed"));
        } else {
            addInfo(getMessageKey("resultOkRotated"));
        }
    }
}

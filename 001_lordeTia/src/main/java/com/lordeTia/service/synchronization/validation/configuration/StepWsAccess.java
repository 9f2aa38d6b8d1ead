/*
 * Reads the replication table's web service access flag, reports it, and stores it in the context
 * for later steps.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.dto.snc.Table;

import org.springframework.stereotype.Component;

@Component
public class StepWsAccess extends AbstractConfigurationTestStep {

    @Override
    protected String getStepName() {
        return "wsAccess";
    }

    @Override
    protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
        // Full-load views skip the check but still mark web service access as present.
        boolean shouldExecute = !info.isFullLoadView();
        if(!shouldExecute) {
            //scenario works
            context.setHasWsAccess(true);
        }
        return shouldExecute;
    }

    @Override
    protected void test(ConfigurationInfo info, ConfigurationTestContext context) {
        Table table = sncService.findTable(info.getReplicationTableName());
        Boolean wsAccessEnabled = table.getWsAccess();

        // An unknown flag gives a warning and leaves null in the context; the info-or-warning
        // message is only added for a known value.
        if(wsAccessEnabled == null) {
            addWarning(getMessageKey("unknown"), info.getReplicationTableName());
        }

        context.setHasWsAccess(wsAccessEnabled);

        if(wsAccessEnabled != null) {
            addInfoOrWarning(getMessageKey(wsAccessEnabled), info.getReplicationTableName());
        }
    }
}

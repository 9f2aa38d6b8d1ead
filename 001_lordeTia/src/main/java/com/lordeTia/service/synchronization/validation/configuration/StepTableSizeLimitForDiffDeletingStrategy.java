/*
 * Configuration-test step for the DIFF delete strategy that compares the counted record number
 * with the configured recommended maximum size.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StepTableSizeLimitForDiffDeletingStrategy extends AbstractConfigurationTestStep {
    @Value("${lordeTia.replication.diffDeletingStrategy.recommendedMaxSize}")
    private Integer recommendedMaxSize;

    @Override
    protected String getStepName() {
        return "tableSizeLimitForDiffDeletingStrategy";
    }

    @Override
    protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
        return info.getDeleteType() == DeleteType.DIFF && context.getCountInSN() != null;
    }

    @Override
    public void test(ConfigurationInfo info, ConfigurationTestContext context) {
        // shouldExecute guarantees a non-null count here. A count equal to the limit, for example
        // 50000 against 50000, still selects the success key.
        String messageKey = getMessageKey(context.getCountInSN() <= recommendedMaxSize);
        addInfoOrWarning(messageKey, info.getReplicationTableName(), context.getCountInSN(), recommendedMaxSize);
    }
}

/*
 * Configuration-test step that reports the configured table size limit and checks the count stored
 * by the record-counting step against it. It runs only when the TABLE_SIZE_LIMIT feature is
 * supported and its property value is non-null.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.features.TableSizeLimit;
import com.lordeTia.service.features.TableSizeLimitExceededException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StepTableSizeLimit extends AbstractConfigurationTestStep {
    @Autowired
    private Features features;

    @Override
    protected String getStepName() {
        return "tableSizeLimit";
    }

    @Override
    protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
        String limitValue = features.getFeaturePropertyValue(Feature.TABLE_SIZE_LIMIT.getLordeTiaProperty());
        return features.isSupported(Feature.TABLE_SIZE_LIMIT) && limitValue != null;
    }

    @Override
    public void test(ConfigurationInfo info, ConfigurationTestContext context) {
        TableSizeLimit tableSizeLimit = new TableSizeLimit(features);
        addInfo(getMessageKey("info"), tableSizeLimit.getLimit());

        // Without a stored count, only the limit is reported, so a meaningful check requires this
        // step to run after the count is set.
        if (context.getCountInSN() != null) {
            try {
                tableSizeLimit.enforce(info.getReplicationTableName(), context.getCountInSN());
            } catch (TableSizeLimitExceededException e) {
                addInfoOrWarning(getMessageKey(false), context.getCountInSN());
            }
        }
    }
}

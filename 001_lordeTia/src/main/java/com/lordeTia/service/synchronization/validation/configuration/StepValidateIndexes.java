/*
 * Checks, for configurations that are not full-load views, whether the replication table or any of
 * its parent tables has a database index on the preferred replication column. The SNC object is
 * found through the strategy for the configuration type and its table names with parents are
 * collected. The inherited sncService then answers the index query. A found index gives info;
 * otherwise the context's record count grades the result against two configured thresholds.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.HasIndexResult;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.task.SncObjectParent;
import com.lordeTia.service.synchronization.task.SncObjectService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StepValidateIndexes extends AbstractConfigurationTestStep {

    /**
     * Record count above which a missing index gives a warning.
     */
    @Value("${lordeTia.replication.maxRecordsWithoutIndex}")
    private int maxRecordsWithoutIndex;

    /**
     * Record count above which a missing index gives an error; it is checked before the warning
     * threshold, so it wins when both are exceeded.
     */
    @Value("${lordeTia.replication.maxRecordsWithoutIndexValidationError}")
    private int maxRecordsWithoutIndexValidationError;

    @Autowired
    private Strategy strategy;

    @Autowired
    private SncObjectParent sncObjectParent;

    @Override
    protected String getStepName() {
        return "index";
    }

    @Override
    protected boolean shouldExecute(ConfigurationInfo info, ConfigurationTestContext context) {
        return !info.isFullLoadView();
    }

    @Override
    public void test(ConfigurationInfo info, ConfigurationTestContext context) {
        // A null context value and a context without any replication column both end in the
        // not-validated info message.
        if(context.getReplicationColumns() != null && context.getReplicationColumns().hasReplicationColumn()) {
            String replicationColumn = context.getReplicationColumns().getPreferred();
            SncObjectService sncObjectService = strategy.find(info.getType(), SncObjectService.class);
            AbstractSncObject sncObject = sncObjectService.getSncObject(info.getSncObjectName());
            // An index on a parent table also counts.
            List<String> names = sncObjectParent.getTableNamesIncludingParents(sncObject, info.getReplicationTableName());
            HasIndexResult hasIndex = sncService.hasIndexOn(names, replicationColumn);

            // Example with warning threshold 1000 and error threshold 5000: 6000 records gives an
            // error, 3000 a warning and 800 an info; a null count skips both checks and gives
            // info.
            if(hasIndex.getHasIndex()) {
                addInfo(getMessageKey("success"));
            } else if (context.getCountInSNowRegardlessEncQuery() != null && context.getCountInSNowRegardlessEncQuery() > maxRecordsWithoutIndexValidationError) {
                //max allowed
                addError(getMessageKey("error"), replicationColumn, info.getReplicationTableName(), maxRecordsWithoutIndexValidationError);
            } else if(context.getCountInSNowRegardlessEncQuery() != null && context.getCountInSNowRegardlessEncQuery() > maxRecordsWithoutIndex) {
                //warn
                addWarning(getMessageKey("warning"), replicationColumn, info.getReplicationTableName(), maxRecordsWithoutIndex);
            } else {
                //info
                addInfo(getMessageKey("info"), replicationColumn, info.getReplicationTableName());
            }

        } else {
            addInfo(getMessageKey("notValidationBecauseNoReplicationColumn"));
        }
    }
}

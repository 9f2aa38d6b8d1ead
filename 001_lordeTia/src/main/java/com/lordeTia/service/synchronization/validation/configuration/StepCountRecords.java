/*
 * Configuration-test step that counts the object's records in the remote instance and stores the
 * counts in the shared ConfigurationTestContext for later steps. With web-service access available
 * or unknown, it counts with the encoded query using the GLIDE_AGGREGATE count type, and under the
 * performance API also with GLIDE_RECORD. It copies the tester's messages into this step, then
 * counts again without the query when one is set. It then checks the count against
 * maxRecordsWithoutIndex and compares the two count types. Without access, it adds only an info
 * message.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.service.synchronization.validation.RecordsCountInfo;
import com.lordeTia.service.synchronization.validation.RecordsCountResult;
import com.lordeTia.service.synchronization.validation.RecordsCountTester;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws_impl.performanceApi.countType.PerformanceApiCountTypeCallback;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StepCountRecords extends AbstractConfigurationTestStep {
    /**
     * Record count above which the large-table warning is added while denySyncWithoutIndex is on.
     * The property has no default value.
     */
    @Value("${lordeTia.replication.maxRecordsWithoutIndex}")
    private int maxRecordsWithoutIndex;

    @Value("${lordeTia.replication.denySyncWithoutIndex:false}")
    private boolean denySyncWithoutIndex;

    @Autowired
    private RecordsCountTester recordsCountTester;

    @Autowired
    private ServiceNowConfig serviceNowConfig;

    @Autowired
    private PerformanceApiCountTypeCallback performanceApiCountTypeCallback;

    @Override
    protected String getStepName() {
        return "countRecords";
    }

    @Override
    public void test(ConfigurationInfo info, ConfigurationTestContext context) {
        if (context.isHasWsAccessOrIsUnknown()) {
            RecordsCountInfo recordsCountInfo = new RecordsCountInfo(
                    info.getMirrorDbId(),
                    info.getMirrorFsId(),
                    info.getSyncId(),
                    info.getSncObjectName(),
                    info.getType().toString(),
                    info.getSncEncodedQuery().toString());

            // The callback runs the same tester under the named count type for the replication
            // table. Both calls share recordsCountInfo, so only the count type differs between
            // them.
            RecordsCountResult countResult = performanceApiCountTypeCallback.call(info.getReplicationTableName(),
                    PerformanceApiCountType.GLIDE_AGGREGATE,
                    () -> recordsCountTester.test(recordsCountInfo));

            RecordsCountResult countResultGlideRecord = null;
            if (serviceNowConfig.getApi() == ApiType.PERFORMANCE) {
                countResultGlideRecord = performanceApiCountTypeCallback.call(info.getReplicationTableName(), PerformanceApiCountType.GLIDE_RECORD, () -> recordsCountTester.test(recordsCountInfo));
            }

            addErrorMessages(countResult.getTestResult().getErrorMessages());
            addWarningMessages(countResult.getTestResult().getWarningMessages());
            addInfoMessages(countResult.getTestResult().getSuccessMessages());

            // The stored count may be null; the table size limit steps read it and check for null.
            context.setCountInSN(countResult.getCount());

            RecordsCountResult countResultWithoutQuery = null;
            if (info.getSncEncodedQuery().isEmpty()) {
                // With no encoded query the unfiltered count equals the filtered one, so no second
                // count is made.
                context.setCountInSNowRegardlessEncQuery(context.getCountInSN());
            } else {
                RecordsCountInfo recordsCountInfoWithoutQuery = new RecordsCountInfo(
                        info.getMirrorDbId(),
                        info.getMirrorFsId(),
                        info.getSyncId(),
                        info.getSncObjectName(),
                        info.getType().toString(),
                        "");

                countResultWithoutQuery = recordsCountTester.test(recordsCountInfoWithoutQuery);
                context.setCountInSNowRegardlessEncQuery(countResultWithoutQuery.getCount());
                addInfo(getMessageKey("countWithoutEncodedQuery"), info.getSncObjectName(), countResultWithoutQuery.getCount());
            }

            // The unfiltered count is preferred for the size check. For example, 2,000,000 records
            // in total with a query matching 500 still warns when the limit is 1,000,000.
            RecordsCountResult countResultForIndexChecker = countResultWithoutQuery != null ? countResultWithoutQuery : countResult;

            if (denySyncWithoutIndex && countResultForIndexChecker.getCount() != null && countResultForIndexChecker.getCount() > maxRecordsWithoutIndex) {
                addWarning(getMessageKey("largeTableWithoutIndex"), "sys_updated_on", maxRecordsWithoutIndex, countResultForIndexChecker.getCount());
            }

            // Objects.equals treats two null counts as equal and a null against a number as
            // different.
            if (countResultGlideRecord != null && !Objects.equals(countResult.getCount(), countResultGlideRecord.getCount())) {
                addWarning(getMessageKey("performanceApiCountType"), countResult.getCount(), countResultGlideRecord.getCount());
            }
        } else {
            addInfo(getMessageKey("noWsAccess"), info.getReplicationTableName());
        }
    }
}

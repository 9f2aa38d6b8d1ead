/*
 * Decides whether ServiceNow aggregate queries may be used. An API that reports built-in
 * aggregates returns true at once. Otherwise two stored config properties choose the mode: forced
 * on, forced off, or a smart mode that issues a count aggregate query and saves the outcome as the
 * last known result. When the probe cannot decide, smart mode reuses the saved result, and with
 * none saved it uses a fixed fallback. The no-argument form probes with the injected service and
 * caches its answer.
 */
package com.lordeTia.ws;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.config.ConfigService;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component("embeddedSncAggregatePluginTester")
public class SncAggregatePluginTesterImpl implements SncAggregatePluginTester {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Result stored and returned in smart mode when ServiceNow gives no answer and no earlier
     * result was saved.
     */
    private static final AggregatePluginAvailabilityResult RESULT_WHEN_SERVICE_NOW_FAILED_TO_RESPOND = AggregatePluginAvailabilityResult.UNKNOWN_AND_DEFAULTS_TO_DISABLED;

    private final ServiceNowApi serviceNowApi;
    private final Map<String, String> snowWSObjectsNames;
    private final SncService sncService;
    private final ConfigService configService;
    private final AggregateQueryBuilder aggregateQueryBuilder;

    /**
     * The SpEL expression injects the snowWSObjectsNames bean as a map. The qualifier picks the
     * service that the no-argument isAvailable() probes with.
     */
    @Autowired
    public SncAggregatePluginTesterImpl(ServiceNowApi serviceNowApi, @Value("#{snowWSObjectsNames}") Map<String, String> snowWSObjectsNames, @Qualifier("embeddedAggregatePluginTesterSncService") SncService sncService, ConfigService configService, AggregateQueryBuilder aggregateQueryBuilder) {
        this.serviceNowApi = serviceNowApi;
        this.snowWSObjectsNames = snowWSObjectsNames;
        this.sncService = sncService;
        this.configService = configService;
        this.aggregateQueryBuilder = aggregateQueryBuilder;
    }

    /**
     * The method takes no arguments, so the cache holds one entry. While it is kept, later calls
     * through the Spring proxy neither read properties nor contact ServiceNow.
     */
    @Override
    @Cacheable(value = "aggregatePluginAvailabilityCache")
    public boolean isAvailable() {
        return isAvailable(sncService);
    }

    /**
     * The parameter shadows the field so that callers can probe with another service. This
     * overload is not cached, so in smart mode each call makes a request and writes the result
     * property.
     */
    @Override
    public boolean isAvailable(SncService sncService) {
        // Checked before anything else, so an API with built-in aggregates never loads or writes
        // the config properties.
        if (serviceNowApi.hasBuiltInAggregate()) {
            logger.debug("{} API has built-in aggregate functions.", serviceNowApi.getName());
            return true;
        }

        // Both settings are fetched with one config call and then parsed into their enum forms.
        final Properties properties = configService.loadPropertiesByKey(Arrays.asList(
                "lordeTia.aggregate.availabilityCheckType",
                "lordeTia.aggregate.availabilityCheckResult"
        ));

        final String availCheckTypeProp = properties.getProperty("lordeTia.aggregate.availabilityCheckType");
        final AggregatePluginAvailability availCheckType = AggregatePluginAvailability.getFromString(availCheckTypeProp);
        final String currentResultProp = properties.getProperty("lordeTia.aggregate.availabilityCheckResult");
        final AggregatePluginAvailabilityResult currentResult = AggregatePluginAvailabilityResult.getFromString(currentResultProp);

        switch (availCheckType) {
            case ALWAYS_ON:
                logger.warn("Considering Aggregate plugin as available and (not checking with ServiceNow), because '{}' advanced property is {}.", "lordeTia.aggregate.availabilityCheckType", availCheckTypeProp);
                return true;

            case ALWAYS_OFF:
                logger.warn("Considering Aggregate plugin as unavailable and (not checking with ServiceNow), because '{}' advanced property is {}.", "lordeTia.aggregate.availabilityCheckType", availCheckTypeProp);
                return false;

            // Smart mode always writes back the outcome, including a reused one, so the next
            // failed probe can fall back on it.
            case SMART:
                final AggregatePluginAvailabilityResult result;

                // A Boolean with three states: null means the status could not be found out, which
                // is different from false.
                final Boolean isAvailable = makeRequestAndCheckIfAvailable(sncService);
                if (isAvailable == null) {
                    final String log = "Failed to verify if Aggregate plugin is available or not.";
                    // When the probe fails, the last saved status takes the place of a fresh
                    // answer.
                    if (currentResult == AggregatePluginAvailabilityResult.ENABLED) {
                        logger.info("{} Using the last known status: enabled.", log);
                        result = AggregatePluginAvailabilityResult.ENABLED;
                    } else if (currentResult == AggregatePluginAvailabilityResult.DISABLED) {
                        logger.info("{} Using the last known status: disabled.", log);
                        result = AggregatePluginAvailabilityResult.DISABLED;
                    } else {
                        logger.info("{} We haven't check it ever before. Therefore, considering it as disabled.", log);
                        result = RESULT_WHEN_SERVICE_NOW_FAILED_TO_RESPOND;
                    }
                } else if (isAvailable) {
                    logger.info("Aggregate plugin is enabled in ServiceNow.");
                    result = AggregatePluginAvailabilityResult.ENABLED;
                } else {
                    logger.info("Aggregate plugin is disabled in ServiceNow.");
                    result = AggregatePluginAvailabilityResult.DISABLED;
                }

                // Stores the constant's name(), which
                // AggregatePluginAvailabilityResult.getFromString reads back as currentResult on a
                // later call.
                configService.createOrUpdateProperty("lordeTia.aggregate.availabilityCheckResult", result.name());
                return result.isAvailable();

            // Reached for any check type that has no case above.
            default:
                throw new LordeTiaException("Unknown availabilityCheck type: " + availCheckType + ".");
        }
    }

    /**
     * Probes by counting sys_id over the table mapped under the "dataTypes" key. It returns true,
     * false, or null when the status cannot be found out.
     */
    private Boolean makeRequestAndCheckIfAvailable(SncService sncService) {
        try {
            String tableName = snowWSObjectsNames.get("dataTypes");
            final AggregateQuery aggregateQuery = aggregateQueryBuilder.countAggregateQuery(tableName, "sys_id", TableInfo.NO_SYS_SCOPE_COLUMN);
            final AggregateResponse countOfRecords = sncService.issueAggregateRequest(aggregateQuery);
            // A null response means the query was not carried out, so the status stays unknown
            // rather than disabled.
            if (countOfRecords == null) {
                return null; // we weren't able to perform the query
            }

            // Any non-negative count shows that the aggregate call worked. For example, an empty
            // table with count 0 still gives true.
            return countOfRecords.getCount() >= 0L;
        } catch (SncAggregatePluginDisabledException e) {
            return false;
        } catch (Exception e) {
            logger.warn("Failed to find out if Aggregate plugin is available or not.", e);
            return null; // Returning null, because we haven't succeeded at determining the status
        }
    }

}

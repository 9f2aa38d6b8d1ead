/*
 * Upgrade step for installations whose wizard has finished. When the stored auth type is OAuth2
 * and the stored flow is resource owner password credentials, it marks the flow entry as
 * non-default. updateConfig in DefaultPropertiesLoader overwrites only default-flagged entries, so
 * this keeps the old flow instead of replacing it with the new client-credentials default. It runs
 * in one transaction and returns early whenever a key is missing or the value does not match.
 */
package com.lordeTia.properties;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;
import com.lordeTia.ws.OAuth2Flow;
import com.lordeTia.ws.httpclient.AuthType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class OAuthROPCBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ConfigService configService;

    public OAuthROPCBackwardCompatibility(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    @Transactional
    public void ensure() {
        // When the wizard has not finished, the installation is treated as clean and nothing is
        // changed.
        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Not running {} because this is a clean installation.", getClass().getSimpleName());
            return;
        }

        logger.info("Ensuring backwards compatibility. LordeTia uses '{}' as a default OAuth flow. It used to be '{}'", OAuth2Flow.CLIENT_CREDENTIALS,
                OAuth2Flow.RESOURCE_OWNER_PASSWORD_CREDENTIALS);

        // Both keys are loaded in one call; keys that are not stored are absent from the map and
        // are handled by the null checks below.
        Map<String, ConfigEntity> configEntities = configService.loadEntitiesAsMapByKey(
                ImmutableList.of(
                        "serviceNow.authType",
                        "serviceNow.oauth2.flow"
                )
        );

        ConfigEntity authTypeConfigEntity = configEntities.get("serviceNow.authType");
        if (authTypeConfigEntity == null){
            logger.info("Property '{}' does not exist. Nothing to do.", "serviceNow.authType");
            return;
        }

        // The comparison against the enum name ignores case, so both "oauth2" and "OAUTH2" count
        // as OAuth.
        if (!AuthType.OAUTH2.name().equalsIgnoreCase(authTypeConfigEntity.getValue())){
            logger.info("Property '{}' is not OAuth. It is '{}'. Nothing to do.", "serviceNow.authType", authTypeConfigEntity.getValue());
            return;
        }

        ConfigEntity flowConfigEntity = configEntities.get("serviceNow.oauth2.flow");
        if (flowConfigEntity == null){
            logger.info("Property '{}' does not exist. Nothing to do.", "serviceNow.oauth2.flow");
            return;
        }

        // Any other flow value is left flagged as it is, so it can still be replaced by the
        // default.
        if (OAuth2Flow.RESOURCE_OWNER_PASSWORD_CREDENTIALS.name().equalsIgnoreCase(flowConfigEntity.getValue())){
            logger.info("Property '{}' is set to '{}'. Marking the value as not-default so that we don't overwrite it with '{}.",
                    "serviceNow.oauth2.flow", flowConfigEntity.getValue(), OAuth2Flow.CLIENT_CREDENTIALS);
            flowConfigEntity.setDefaultValue(false);
        }

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.oauthRopc.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        // The flag has to be set before the default merge runs, because that merge replaces any
        // value still flagged as default.
        return BackwardsCompatibilityExecutionPoint.BEFORE_PROPERTIES_LOADED;
    }
}

/*
 * Supplies the first value for a configuration key that is about to be created, copied from
 * another stored key.
 */
package com.lordeTia.properties;

import com.lordeTia.domain.config.ConfigEntity;

import java.util.Map;

public class NewPropertyValueForUpgrades {

    public NewPropertyValueForUpgrades() {
    }

    /**
     * @return null if not found
     */
    public NewValue getValue(String property, Map<String, ConfigEntity> currentDbProperties){
        NewValue newValue = null;

        // Only "mirror.database.batchSize" has a rule: it takes the value and default flag of
        // "serviceNow.number.of.records". A stored non-default "10000" gives a non-default
        // "10000". Any other key, or a missing source, returns null.
        if ("mirror.database.batchSize".equals(property)){
            var configEntity = currentDbProperties.get("serviceNow.number.of.records");
            if (configEntity != null){
                newValue = new NewValue(configEntity.getValue(), configEntity.isDefaultValue());
            }
        }

        return newValue;
    }

    public record NewValue(String value, boolean isDefaultValue) {}
}

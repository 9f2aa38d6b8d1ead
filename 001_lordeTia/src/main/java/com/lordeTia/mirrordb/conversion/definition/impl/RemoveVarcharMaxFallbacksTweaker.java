/*
 * Looks up a varchar limit among the type byte limits configured for the database driver's code.
 * When one is found, tweak has ConverterDefinitionTransformation.limitVarcharFallbacks drop
 * "(max)" fallbacks and append a varchar fallback sized by that limit; otherwise definitions pass
 * through unchanged.
 */
package com.lordeTia.mirrordb.conversion.definition.impl;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitionTweaker;
import com.lordeTia.mirrordb.impl.Properties;
import com.lordeTia.system.properties.PropertiesAccessor;

public class RemoveVarcharMaxFallbacksTweaker implements ConverterDefinitionTweaker {

    private final Integer maxVarcharLength;

    public RemoveVarcharMaxFallbacksTweaker(PropertiesAccessor propertiesAccessor, MirrorDbConfiguration mirrorDbConfiguration) {
        String dbCode = mirrorDbConfiguration.getDatabaseDriver().getCode();
        String typesByteLimitProp = propertiesAccessor.getProperty("mirror." + dbCode + ".typesByteLimit");
        // The limit is whatever the parsed pairs hold under the key varchar. An empty parse result
        // or a missing key leaves it null.
        this.maxVarcharLength = Properties.parsePairs(typesByteLimitProp, "TypesByteLimit")
                .map(typeLimits -> typeLimits.get("varchar"))
                .orElse(null);
    }

    @Override
    public ConverterDefinition tweak(ConverterDefinition def) {
        if (maxVarcharLength == null) {
            return def;
        }

        return ConverterDefinitionTransformation.limitVarcharFallbacks(def, maxVarcharLength);
    }
}

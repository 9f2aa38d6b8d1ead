/*
 * Passes every converter definition through unchanged, returning the same instance it receives.
 */
package com.lordeTia.mirrordb.conversion.definition.impl;

import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitionTweaker;

public class NoopConverterDefinitionTweaker implements ConverterDefinitionTweaker {

    @Override
    public ConverterDefinition tweak(ConverterDefinition converterDefinition) {
        return converterDefinition;
    }
}

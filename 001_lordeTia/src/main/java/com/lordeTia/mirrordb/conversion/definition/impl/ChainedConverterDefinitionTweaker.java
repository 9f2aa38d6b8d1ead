/*
 * Runs a list of tweakers in list order and feeds each one's result into the next, so later
 * tweakers see what earlier ones changed. An empty list returns the input unchanged.
 */
package com.lordeTia.mirrordb.conversion.definition.impl;

import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitionTweaker;

import java.util.List;

public class ChainedConverterDefinitionTweaker implements ConverterDefinitionTweaker {

    private final List<ConverterDefinitionTweaker> tweakers;

    public ChainedConverterDefinitionTweaker(List<ConverterDefinitionTweaker> tweakers) {
        this.tweakers = tweakers;
    }

    @Override
    public ConverterDefinition tweak(ConverterDefinition converterDefinition) {
        ConverterDefinition tweakedDefinition = converterDefinition;
        for (ConverterDefinitionTweaker tweaker : tweakers) {
            tweakedDefinition = tweaker.tweak(tweakedDefinition);
        }
        return tweakedDefinition;
    }

}

/*
 * Supplies no conversion maps and no fallbacks, returning a new empty LinkedList on every call so
 * that a caller modifying its list affects no other caller.
 */
package com.lordeTia.mirrordb.conversion.definition.impl;

import com.lordeTia.mirrordb.conversion.definition.ConversionMap;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitions;
import com.lordeTia.mirrordb.conversion.definition.FallbackDefinition;

import java.util.LinkedList;
import java.util.List;

public class ConverterDefinitionsNoop implements ConverterDefinitions {

    @Override
    public List<ConversionMap> getConversionMaps() {
        return new LinkedList<>();
    }

    @Override
    public List<FallbackDefinition> getFallbacks() {
        return new LinkedList<>();
    }
}

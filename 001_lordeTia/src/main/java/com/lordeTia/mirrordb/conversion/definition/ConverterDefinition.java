/*
 * Holds one conversion map and its list of fallback definitions as mutable state. The no-argument
 * constructor starts with a new map and an empty, growable list, and the getters hand out the
 * stored objects themselves rather than copies.
 */
package com.lordeTia.mirrordb.conversion.definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition for the value converter, representing one XML configuration file.
 */
public class ConverterDefinition {

    private ConversionMap conversionMap;
    private List<FallbackDefinition> fallbacks;

    public ConverterDefinition() {
        this(new ConversionMap(), new ArrayList<>(0));
    }

    public ConverterDefinition(ConversionMap conversionMap, List<FallbackDefinition> fallbacks) {
        this.conversionMap = conversionMap;
        this.fallbacks = fallbacks;
    }

    public ConverterDefinition(ConversionMap conversionMap) {
        // Collections.emptyList is immutable, so fallbacks for a definition built here must be
        // swapped in through setFallbacks; adding to the list would throw
        // UnsupportedOperationException.
        this(conversionMap, Collections.emptyList());
    }

    public ConversionMap getConversionMap() {
        return conversionMap;
    }

    public List<FallbackDefinition> getFallbacks() {
        return fallbacks;
    }

    public void setConversionMap(ConversionMap conversionMap) {
        this.conversionMap = conversionMap;
    }

    public void setFallbacks(List<FallbackDefinition> fallbacks) {
        this.fallbacks = fallbacks;
    }
}

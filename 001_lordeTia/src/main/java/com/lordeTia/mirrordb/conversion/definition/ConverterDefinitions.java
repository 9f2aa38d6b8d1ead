package com.lordeTia.mirrordb.conversion.definition;

import java.util.List;

/**
 * Definitions of the value converter, how to use Snow Types to create Mirror Types.
 * Includes the definitions from the embedded converter definition and the user-defined overrides.
 */
public interface ConverterDefinitions {

    /**
     * Conversion Maps to use to convert SnowTypes to MirrorDataType.
     */
    List<ConversionMap> getConversionMaps();

    /**
     * Fallbacks for lengths/values above those defined for the given types.
     */
    List<FallbackDefinition> getFallbacks();
}

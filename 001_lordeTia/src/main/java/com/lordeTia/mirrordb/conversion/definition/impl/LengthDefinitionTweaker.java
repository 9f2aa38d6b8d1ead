/*
 * Replaces the byte-based length definitions of fallbacks with a bytes-per-character value read
 * from the properties for the current Mirror database code. The rewrite is delegated to
 * ConverterDefinitionTransformation.lengthDefinition, and when no value is configured, tweak
 * returns its input unchanged.
 */
package com.lordeTia.mirrordb.conversion.definition.impl;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitionTweaker;
import com.lordeTia.mirrordb.conversion.definition.parser.LengthDefinition;
import com.lordeTia.mirrordb.conversion.definition.parser.LengthUnit;
import com.lordeTia.system.properties.PropertiesAccessor;

public class LengthDefinitionTweaker implements ConverterDefinitionTweaker {

    private final LengthDefinition byteLengthDefinition;

    public LengthDefinitionTweaker(PropertiesAccessor propertiesAccessor, MirrorDbConfiguration mirrorDbConfiguration) {
        String dbCode = mirrorDbConfiguration.getMirrorDbCode();
        String bytesPerCharStr = propertiesAccessor.getProperty("mirror."+dbCode+".stringMappingBytesPerCharacter");
        // A missing or empty property disables the tweak, and a non-numeric value makes
        // Integer.valueOf throw NumberFormatException in this constructor. Example: "3" yields a
        // BYTE definition with 3 bytes per character.
        Integer bytesPerChar = (bytesPerCharStr == null || bytesPerCharStr.isEmpty())
                ? null
                : Integer.valueOf(bytesPerCharStr);
        this.byteLengthDefinition = bytesPerChar == null
                ? null
                : new LengthDefinition(bytesPerChar, LengthUnit.BYTE);
    }

    @Override
    public ConverterDefinition tweak(ConverterDefinition converterDefinition) {
        if (this.byteLengthDefinition == null) {
            return converterDefinition;
        }

        return ConverterDefinitionTransformation.lengthDefinition(converterDefinition, this.byteLengthDefinition);
    }
}

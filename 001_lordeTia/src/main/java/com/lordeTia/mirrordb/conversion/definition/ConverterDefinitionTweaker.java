package com.lordeTia.mirrordb.conversion.definition;

/**
 * Callers must use the returned definition, because an implementation may either modify or replace
 * its input.
 */
public interface ConverterDefinitionTweaker {

    /**
     * Tweaks the converter definition.
     *
     * @param converterDefinition the converter definition which should be transformed.
     * @return The transformed converter definition, possibly the same as <code>converterDefinition</code>.
     */
    ConverterDefinition tweak(ConverterDefinition converterDefinition);
}

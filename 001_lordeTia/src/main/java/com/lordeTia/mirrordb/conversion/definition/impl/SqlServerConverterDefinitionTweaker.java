/*
 * Rewrites converter definitions so that character columns use Unicode types when the
 * configuration asks for it. The constructor builds a fixed table of type renames, and tweak hands
 * each non-null definition, together with that table, to ConverterDefinitionTransformation.get.
 */
package com.lordeTia.mirrordb.conversion.definition.impl;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitionTweaker;

import org.springframework.beans.factory.annotation.Autowired;

public class SqlServerConverterDefinitionTweaker implements ConverterDefinitionTweaker {

    private final ConverterDefinitionTransformation.TypesToChange typesToChange;
    private final MirrorDbConfiguration mirrorDbConfiguration;

    @Autowired
    public SqlServerConverterDefinitionTweaker(MirrorDbConfiguration mirrorDbConfiguration) {
        this.mirrorDbConfiguration = mirrorDbConfiguration;
        this.typesToChange = new ConverterDefinitionTransformation.TypesToChange();
        this.typesToChange.put("varchar", "nvarchar");
        this.typesToChange.put("varchar(max)", "nvarchar(max)");
    }


    @Override
    public ConverterDefinition tweak(ConverterDefinition converterDefinition) {
        // An absent use-unicode setting counts as false, and a null definition is returned as it
        // is, so the definition stays unchanged unless the flag is set to true.
        if (converterDefinition != null && mirrorDbConfiguration.getUseUnicode().orElse(false)) {
            return ConverterDefinitionTransformation.get(converterDefinition, typesToChange);
        }
        return converterDefinition;
    }
}

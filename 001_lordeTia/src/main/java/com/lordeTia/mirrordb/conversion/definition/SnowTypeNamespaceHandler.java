package com.lordeTia.mirrordb.conversion.definition;

import com.lordeTia.mirrordb.conversion.definition.parser.ConverterDefinitionParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Handler for the {@code converter} namespace.
 * Registers the {@code ConverterDefinitionParser} to support the <code>&lt;converter&gt;</code> tag.
 *
 */
public class SnowTypeNamespaceHandler extends NamespaceHandlerSupport {

    /**
     * Spring calls this once for the namespace; every <converter> element is then handled by
     * ConverterDefinitionParser.
     */
    @Override
    public void init() {
        registerBeanDefinitionParser("converter", new ConverterDefinitionParser());
    }
}

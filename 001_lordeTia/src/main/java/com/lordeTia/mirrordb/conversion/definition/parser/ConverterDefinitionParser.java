/*
 * Turns one XML element of a custom Spring namespace into a bean definition for
 * ConverterDefinition, or for a class named in the element's class attribute. doParse reads the
 * length settings once into a LengthDefinition, then walks the direct child elements that belong
 * to that namespace. A fallbacks element becomes a list of FallbackDefinition objects, and each
 * mirror-column element is parsed by its own MirrorDataTypeParser and merged into one
 * ConversionMap. The two results are set as the bean properties fallbacks and conversionMap.
 */
package com.lordeTia.mirrordb.conversion.definition.parser;

import com.lordeTia.mirrordb.conversion.definition.ConversionMap;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinition;
import com.lordeTia.mirrordb.conversion.definition.FallbackDefinition;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConverterDefinitionParser extends AbstractSingleBeanDefinitionParser {

    private static final String NAMESPACE_URI = "http://www.aspectworks.com/schema/lordetia/snow-type";

    @Override
    protected String getBeanClassName(Element element) {
        if (element.hasAttribute("class")) {
            return element.getAttribute("class");
        } else {
            return ConverterDefinition.class.getName();
        }
    }

    @Override
    protected boolean shouldGenerateId() {
        return false;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder defBuilder) {
        List<Element> childElements = getChildElements(element);

        // Defaults to CHAR. LengthUnit.from upper-cases the value, so a length-unit such as "byte"
        // works in any letter case, while an unknown value throws IllegalArgumentException.
        String lengthUnit = LengthUnit.CHAR.toString();
        if (element.hasAttribute("length-unit")) {
            lengthUnit = element.getAttribute("length-unit");
        }
        Integer bytesPerChar = null;
        if (element.hasAttribute("bytes-per-char")) {
            bytesPerChar = Integer.valueOf(element.getAttribute("bytes-per-char"));
        }
        // One LengthDefinition is shared by every fallback and mirror column under this element.
        // For bytes-per-char="4" with length-unit="byte" it holds 4 and BYTE; without
        // bytes-per-char the count stays null.
        LengthDefinition lengthDefinition = new LengthDefinition(bytesPerChar, LengthUnit.from(lengthUnit));

        ConversionMap conversionMap = new ConversionMap();
        for (Element child : childElements) {
            String name = child.getLocalName();
            // Elements from other namespaces are skipped without any error.
            if (!NAMESPACE_URI.equals(child.getNamespaceURI())) continue;

            if ("fallbacks".equals(name)) {
                List<FallbackDefinition> fallbacks = parseFallbacks(child, parserContext, lengthDefinition);
                defBuilder.addPropertyValue("fallbacks", fallbacks);
            }

            if ("mirror-column".equals(name)) {
                MirrorDataTypeParser parser = new MirrorDataTypeParser(lengthDefinition);
                parser.parse(child, parserContext);
                conversionMap.putAll(parser.getConversionMap());
            }
        }
        defBuilder.addPropertyValue("conversionMap", conversionMap);
    }

    private List<FallbackDefinition> parseFallbacks(Element fallbacksElm, ParserContext parserContext, LengthDefinition lengthDefinition) {
        List<Element> childElements = getChildElements(fallbacksElm);
        List<FallbackDefinition> fallbacks = new ArrayList<>(childElements.size());
        for (Element child : childElements) {
            MirrorDataTypeParser parser = new MirrorDataTypeParser(lengthDefinition);
            parser.parse(child, parserContext);
            fallbacks.add(parser.getFallbackDefinition());
        }
        return fallbacks;
    }


    /**
     * Collects only the direct Element children, in document order, so text, whitespace and
     * comment nodes between the tags are dropped.
     */
    private List<Element> getChildElements(Element elem) {
        List<Element> list = new ArrayList<>();
        NodeList nl = elem.getChildNodes();
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n instanceof Element) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

}

/*
 * Reads a rule element into a SnowDataType with its type-name and, if present, its length; a
 * non-numeric length throws NumberFormatException.
 */
package com.lordeTia.mirrordb.conversion.definition.parser;

import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class RuleParser {
    public SnowDataType parse(Element element, ParserContext parserContext) {
        String type = element.getAttribute("type-name");
        SnowDataType dataType = new SnowDataType(type);
        if (element.hasAttribute("length")) {
            dataType.setLength(Integer.parseInt(element.getAttribute("length")));
        }
        return dataType;
    }
}

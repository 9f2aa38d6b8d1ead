/*
 * Parses one XML element into a MirrorDataType and wraps the result according to the element's
 * kind. A mirror-column element yields a ConversionMap with one entry per rule child, and any
 * other element yields a FallbackDefinition. Each instance handles a single element; after parse,
 * only the matching getter returns a value and the other stays null. Attribute conflicts are
 * reported through the Spring reader context.
 */
package com.lordeTia.mirrordb.conversion.definition.parser;

import com.lordeTia.mirrordb.conversion.definition.ConversionKey;
import com.lordeTia.mirrordb.conversion.definition.ConversionMap;
import com.lordeTia.mirrordb.conversion.definition.FallbackDefinition;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MirrorDataTypeParser {
    private FallbackDefinition fallback;
    private ConversionMap conversionMap;
    private final LengthDefinition lengthDefinition;

    public MirrorDataTypeParser(LengthDefinition lengthDefinition) {
        this.lengthDefinition = lengthDefinition;
    }

    public void parse(Element element, ParserContext parserContext) {
        String typeName = element.getAttribute("type");
        Integer length = null;
        String columnDefinition = null;
        Integer maxLength = null;
        boolean inheritLength = false;
        Integer precision = null;
        Integer scale = null;
        Boolean forArray = null;
        String afterLengthAttribute = null;
        boolean useCalendar = false;
        boolean isDatetime = false;
        String columnName = null;

        // length is read first, so the later checks can see it whatever order the attributes
        // appear in; a non-numeric value throws NumberFormatException.
        if (element.hasAttribute("length")) {
            length = Integer.valueOf(element.getAttribute("length"));
        }
        if (element.hasAttribute("column-definition")) {
            columnDefinition = element.getAttribute("column-definition");
        }
        if (element.hasAttribute("max-length")) {
            maxLength = Integer.valueOf(element.getAttribute("max-length"));
        }
        if (element.hasAttribute("after-length-attribute")) {
            afterLengthAttribute = element.getAttribute("after-length-attribute");
        }
        // inherit-length, precision and scale are each rejected alongside length, because a type
        // is sized either by a length or by a precision and scale.
        if (element.hasAttribute("inherit-length")) {
            if (length != null) {
                parserContext.getReaderContext().error("Attribute inherit-length cannot be set if attribute length is also set", element);
            }
            // parseBoolean treats any text other than true, in any letter case, as false.
            inheritLength = Boolean.parseBoolean(element.getAttribute("inherit-length"));
        }
        if (element.hasAttribute("precision")) {
            if (length != null) {
                parserContext.getReaderContext().error("Attribute precision cannot be set if attribute length is also set", element);
            }
            precision = Integer.valueOf(element.getAttribute("precision"));
        }
        if (element.hasAttribute("scale")) {
            if (length != null) {
                parserContext.getReaderContext().error("Attribute scale cannot be set if attribute length is also set", element);
            }
            scale = Integer.valueOf(element.getAttribute("scale"));
        }
        if (element.hasAttribute("use-calendar")) {
            useCalendar = Boolean.parseBoolean(element.getAttribute("use-calendar"));
        }

        if (element.hasAttribute("is-datetime")) {
            isDatetime = Boolean.parseBoolean(element.getAttribute("is-datetime"));
        }

        // precision and scale must come together, so precision="10" with no scale reports an error
        // here.
        if (precision == null && scale != null) {
            parserContext.getReaderContext().error("Attribute precision must complement attribute scale", element);
        }
        if (precision != null && scale == null) {
            parserContext.getReaderContext().error("Attribute scale must complement attribute precision", element);
        }

        if (element.hasAttribute("for-array")) {
            // Boolean.valueOf is only reached when the attribute exists, so an absent for-array
            // leaves forArray null rather than false.
            forArray = Boolean.valueOf(element.getAttribute("for-array"));
        }
        if (element.hasAttribute("column-name")) {
            columnName = element.getAttribute("column-name");
        }

        MirrorDataType dataType;
        // With neither precision nor scale the length form is built. precision="10" scale="2"
        // instead takes the other constructor with 10 and 2 and no length.
        if (precision == null && scale == null) {
            dataType = new MirrorDataType(typeName, length, afterLengthAttribute, columnDefinition, useCalendar, isDatetime);
        } else {
            dataType = new MirrorDataType(typeName, precision, scale, columnDefinition, useCalendar, isDatetime);
        }

        // column-name, which is used for the keys, applies only in this branch; max-length,
        // inherit-length and for-array go only into the fallback branch.
        if ("mirror-column".equals(element.getLocalName())) {
            conversionMap = new ConversionMap();
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                // Rules are matched by local name alone, with no namespace check, and every rule
                // shares the same dataType instance.
                if (item instanceof Element && "rule".equals(item.getLocalName())) {
                    RuleParser ruleParser = new RuleParser();
                    SnowDataType snowType = ruleParser.parse((Element) item, parserContext);
                    // The key is built only from the rule's type name and column-name; the length
                    // that RuleParser read is not part of it.
                    ConversionKey conversionKey = new ConversionKey(snowType.getTypeName(), columnName);
                    if (conversionMap.containsKey(conversionKey)) {
                        // A repeated key within one element throws instead of overwriting the
                        // earlier entry; keys repeated across separate mirror-column elements are
                        // not checked here.
                        throw new LordeTiaException("Duplicate definition: " + conversionKey);
                    }
                    conversionMap.put(conversionKey, dataType);
                }
            }
        } else {
            fallback = new FallbackDefinition(dataType, maxLength, inheritLength, forArray, lengthDefinition);
        }
    }

    public FallbackDefinition getFallbackDefinition() {
        return fallback;
    }

    public ConversionMap getConversionMap() {
        return conversionMap;
    }
}

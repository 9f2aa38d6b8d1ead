/*
 * A Spring-managed deserializer that produces a Date from a scalar or from an object's "value"
 * field. JsonDeserializerHelper extracts the text, and the injected SncDateHelper parses it, so
 * the accepted formats depend entirely on that helper.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import com.lordeTia.util.SncDateHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

@Component
public class DateTimeJsonDeserializer extends ValueDeserializer<Date> {
    private final SncDateHelper sncDateHelper;

    public DateTimeJsonDeserializer(@Autowired SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    @Override
    public Date deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        TreeNode treeNode = p.readValueAsTree();
        String value = JsonDeserializerHelper.getValue(treeNode, p);

        // The helper returns null for JSON null, for empty text and for a missing "value", so
        // these cases yield a null Date without calling the parser.
        if (value == null) {
            return null;
        }

        return sncDateHelper.parseDate(value);
    }
}

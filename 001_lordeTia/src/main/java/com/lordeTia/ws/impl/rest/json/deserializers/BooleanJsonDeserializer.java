/*
 * Reads a Boolean from either a scalar or an object's "value" field through
 * JsonDeserializerHelper. Only "true" in any letter case or "1" gives true; anything else,
 * including a missing or empty value, gives false and never null.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

@Component
public class BooleanJsonDeserializer extends ValueDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        TreeNode treeNode = p.readValueAsTree();
        String value = JsonDeserializerHelper.getValue(treeNode, p);
        return Boolean.parseBoolean(value) || "1".equals(value);
    }
}

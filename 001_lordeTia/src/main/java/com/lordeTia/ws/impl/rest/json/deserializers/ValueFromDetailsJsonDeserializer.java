/*
 * Returns a String from a scalar or from an object's "value" field. Empty text and JSON null
 * become null, and arrays raise StreamReadException.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

public class ValueFromDetailsJsonDeserializer extends ValueDeserializer<String> {

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        TreeNode treeNode = p.readValueAsTree();
        return JsonDeserializerHelper.getValue(treeNode, p);
    }
}

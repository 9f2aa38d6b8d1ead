/*
 * Reads a string from a scalar or from an object's "value" field, then hands it to
 * IndexColumnsParser, which turns it into a list of column names.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import com.lordeTia.ws.impl.common.IndexColumnsParser;

import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

public class IndexColumnsParserJsonDeserializer extends ValueDeserializer<List<String>> {
    /**
     * A single parser instance is kept per deserializer and reused on every call.
     */
    private final IndexColumnsParser indexColumnsParser = new IndexColumnsParser();

    @Override
    public List<String> deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
        TreeNode treeNode = p.readValueAsTree();
        return indexColumnsParser.parse(JsonDeserializerHelper.getValue(treeNode, p));
    }
}

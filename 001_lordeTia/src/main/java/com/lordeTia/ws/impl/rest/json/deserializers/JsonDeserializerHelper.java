/*
 * Static helpers that reduce Jackson tree nodes to Strings. Scalars are read directly, and objects
 * are read through their "value" field or through named fields. A missing node, JSON null and
 * empty text all collapse to null. A container found where a scalar is expected raises
 * StreamReadException. The other deserializers use getValue as their common entry point.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import com.lordeTia.util.ObjectHolder;

import java.util.HashMap;
import java.util.Map;

import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.core.exc.StreamReadException;
import tools.jackson.databind.node.ValueNode;

public class JsonDeserializerHelper {

    /**
     * asText renders numbers and booleans as text, so 42 becomes "42" and true becomes "true".
     */
    public static String valueNodeAsText(ValueNode valueNode) {
        String text = null;

        if (valueNode == null || valueNode.isNull()) {
            return null;
        } else {
            text = valueNode.asText();
        }

        if (text == null || text.isEmpty()) {
            return null;
        }

        return text;
    }

    public static String valueNodeAsText(TreeNode valueNode, JsonParser p) throws StreamReadException {
        if (valueNode == null) {
            return null;
        }

        // Reached for arrays or objects, for example {"value": {"a": 1}}.
        if (!(valueNode instanceof ValueNode)) {
            throw new StreamReadException(p, "Value field is not an instance of ValueNode.");
        }

        return valueNodeAsText((ValueNode) valueNode);
    }

    /**
     * Traces: "abc" gives "abc"; {"value":"abc","other":"x"} gives "abc"; {} gives null; [1]
     * throws "Object expected.".
     */
    public static String getValue(TreeNode treeNode, JsonParser p) throws StreamReadException {
        if (treeNode == null) {
            return null;
        }

        if (treeNode.isValueNode()) {
            return valueNodeAsText(treeNode, p);
        } else if (!treeNode.isObject()) {
            throw new StreamReadException(p, "Object expected.");
        }

        return valueNodeAsText(treeNode.get("value"), p);
    }

    /**
     * Each requested name gets an entry, null when that field is absent or empty. Input that is
     * not an object yields an empty map, whose lookups also return null.
     */
    public static Map<String, String> getValuesFromObject(TreeNode treeNode, JsonParser p, String...names) {
        Map<String, String> map;

        if (treeNode == null || !treeNode.isObject()) {
            map = new HashMap<>(0);
        } else {
            map = new HashMap<>(names.length);

            for (String name : names) {
                map.put(name, getValue(treeNode.get(name), p));
            }
        }

        return map;
    }

    public static String getValueFromObject(String name, TreeNode treeNode, JsonParser p) {
        if (treeNode == null || !treeNode.isObject()) {
            return null;
        }

        return getValue(treeNode.get(name), p);
    }

    /**
     * Returns null when there is no object at all. Otherwise it returns a holder whose content may
     * be null, which lets callers tell "no object" apart from "field missing or empty".
     */
    public static ObjectHolder<String> getOptionalValueFromObject(String name, TreeNode treeNode, JsonParser p) {
        if (treeNode == null || !treeNode.isObject()) {
            return null;
        }

        return new ObjectHolder<>(getValue(treeNode.get(name), p));
    }

}

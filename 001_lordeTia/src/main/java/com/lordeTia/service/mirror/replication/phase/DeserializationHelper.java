package com.lordeTia.service.mirror.replication.phase;

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.TreeNode;
import tools.jackson.core.type.TypeReference;

/**
 * Helper class for deserialization of Jackson 3 objects contained in the {@link PhaseExecution}.
 */
public class DeserializationHelper {

    /**
     * Deserializes the object using the Jackson deserializer {@link JsonParser}.
     *
     * @param jsonFieldName
     *         Name of the JSON field that contains the object data.
     * @param jsonFieldNameOld
     *         Old name of the JSON field that contains the object data.
     * @param resultClass
     *         The object data class.
     * @param defaultValue
     *         The value to return if the object data are not present in the JSON.
     * @param treeNode
     *         JSON tree node containing the object data.
     * @param p
     *         JSON parser.
     * @return The deserialized object or the default value.
     * @param <T>
     *         Type of the returned object.
     */
    public static <T> T deserializeObject(final String jsonFieldName, final String jsonFieldNameOld, final Class<T> resultClass,
            final T defaultValue, final TreeNode treeNode, final JsonParser p) {

        // The new name wins whenever the field exists, even with a JSON null value; then the
        // default is returned and the old name is never checked.
        final TreeNode fieldNode = treeNode.get(jsonFieldName);
        if (fieldNode != null) {
            return deserializeObject(jsonFieldName, resultClass, defaultValue, treeNode, p);

        } else {
            return deserializeObject(jsonFieldNameOld, resultClass, defaultValue, treeNode, p);
        }
    }

    /**
     * Deserializes the object using the Jackson deserializer {@link JsonParser}.
     *
     * @param jsonFieldName
     *         Name of the JSON field that contains the object data.
     * @param jsonFieldNameOld
     *         Old name of the JSON field that contains the object data.
     * @param typeReference
     *         The type reference for the object data.
     * @param defaultValue
     *         The value to return if the object data are not present in the JSON.
     * @param treeNode
     *         JSON tree node containing the object data.
     * @param p
     *         JSON parser.
     * @return The deserialized object or the default value.
     * @param <T>
     *         Type of the returned object.
     */
    public static <T> T deserializeObject(final String jsonFieldName, final String jsonFieldNameOld, final TypeReference<T> typeReference,
            final T defaultValue, final TreeNode treeNode, final JsonParser p) {

        // Same rule as the Class variant: a present new field, even null, hides the old one.
        final TreeNode fieldNode = treeNode.get(jsonFieldName);
        if (fieldNode != null) {
            return deserializeObject(jsonFieldName, typeReference, defaultValue, treeNode, p);

        } else {
            return deserializeObject(jsonFieldNameOld, typeReference, defaultValue, treeNode, p);
        }
    }

    /**
     * Deserializes the object using the Jackson deserializer {@link JsonParser}.
     *
     * @param jsonFieldName
     *         Name of the JSON field that contains the object data.
     * @param resultClass
     *         The object data class.
     * @param defaultValue
     *         The value to return if the object data are not present in the JSON.
     * @param treeNode
     *         JSON tree node containing the object data.
     * @param p
     *         JSON parser.
     * @return The deserialized object or the default value.
     * @param <T>
     *         Type of the returned object.
     */
    public static <T> T deserializeObject(final String jsonFieldName, final Class<T> resultClass,
            final T defaultValue, final TreeNode treeNode, final JsonParser p) {

        final TreeNode fieldNode = treeNode.get(jsonFieldName);
        // A missing field and an explicit JSON null both give defaultValue.
        if (fieldNode != null && fieldNode.asToken() != JsonToken.VALUE_NULL) {
            // A separate parser runs over the field subtree under p's read context, so the outer
            // parser does not move; try-with-resources closes it.
            try (final JsonParser fieldNodeJsonParser = p.objectReadContext().treeAsTokens(fieldNode)) {
                return fieldNodeJsonParser.readValueAs(resultClass);
            }

        } else {
            return defaultValue;
        }
    }

    /**
     * Deserializes the object using the Jackson deserializer {@link JsonParser}.
     *
     * @param jsonFieldName
     *         Name of the JSON field that contains the object data.
     * @param typeReference
     *         The type reference for the object data.
     * @param defaultValue
     *         The value to return if the object data are not present in the JSON.
     * @param treeNode
     *         JSON tree node containing the object data.
     * @param p
     *         JSON parser.
     * @return The deserialized object or the default value.
     * @param <T>
     *         Type of the returned object.
     */
    public static <T> T deserializeObject(final String jsonFieldName, final TypeReference<T> typeReference,
            final T defaultValue, final TreeNode treeNode, final JsonParser p) {

        // The TypeReference form keeps generic element types such as ArrayList<StepExecution>,
        // which a plain Class cannot carry.
        final TreeNode fieldNode = treeNode.get(jsonFieldName);
        if (fieldNode != null && fieldNode.asToken() != JsonToken.VALUE_NULL) {
            // Reads only the field subtree, using the same read context as the outer parser.
            try (final JsonParser fieldNodeJsonParser = p.objectReadContext().treeAsTokens(fieldNode)) {
                return fieldNodeJsonParser.readValueAs(typeReference);
            }

        } else {
            return defaultValue;
        }
    }

}

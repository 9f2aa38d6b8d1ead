/*
 * Looks for a top-level "error" field in an already parsed response and throws
 * LordeTiaJsonParseException when it is present. Without that field it returns normally. The REST
 * deserializers call it after reading the tree, to turn a server-side error into a parse failure
 * that carries the server's message.
 */
package com.lordeTia.ws.impl.rest.json.deserializers;

import tools.jackson.core.JsonParser;
import tools.jackson.core.TreeNode;
import tools.jackson.core.exc.StreamReadException;
import tools.jackson.databind.node.StringNode;

public class ErrorChecker {

    private ErrorChecker() {}

    public static void check(TreeNode treeNode, JsonParser p) throws StreamReadException {
        check(treeNode, p, "");
    }

    public static void check(TreeNode treeNode, JsonParser p, String additionalErrorMessage) throws StreamReadException {
        TreeNode error = treeNode.get("error");

        if (error != null) {
            // The message is chosen in order: an object's "message" value, then the text of a
            // plain string, then the node's JSON rendering.
            TreeNode errorMessageNode = error.get("message");
            String errorMessage;

            if (errorMessageNode != null) {
                errorMessage = JsonDeserializerHelper.getValue(errorMessageNode, p);
            }
            // the error can also be a string (e.g., not found), which is not an object but a string
            else if (error instanceof StringNode) {
                errorMessage = JsonDeserializerHelper.getValue(error, p);
            }
            else {
                errorMessage = error.toString();
            }

            // With the prefix "X: " and the message No record found, the exception message is X:
            // "No record found", and errorField holds the bare message.
            throw new LordeTiaJsonParseException(p, additionalErrorMessage + "\"" + errorMessage + "\"", errorMessage);
        }

    }
}

/*
 * Supports Jackson streaming parsers in two ways. The instance method drains the rest of a
 * response: it turns an "error" field into a RestClientResponseException and copies the "debug"
 * log entries into the task log. The static helpers check the parser's position for callers that
 * parse by hand, and most of them throw LordeTiaJsonParseException when the token or field name is
 * not the expected one. The read* helpers first move the parser forward through nextToken or
 * nextName, while the expect* helpers only test the current token. Callers must choose the variant
 * that matches where the parser already stands.
 */
package com.lordeTia.ws.impl.rest.json.parser;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.ws.impl.rest.json.deserializers.LordeTiaJsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;

/**
 * This class contains methods that are typically needed when parsing JSON messages with Jackson.
 * For example, there are generic methods for detecting parsing errors
 * when expecting other tokens while parsing documents.
 */
@Component
public class JsonParserUtils {

    // Services
    private final TaskLogger taskLogger;
    /**
     * Consulted once for every token read while draining a response, so a long response can be
     * stopped between tokens.
     */
    private final SyncRunInterruptionChecker interruptionChecker;

    public JsonParserUtils(TaskLogger taskLogger, SyncRunInterruptionChecker interruptionChecker) {
        this.taskLogger = taskLogger;
        this.interruptionChecker = interruptionChecker;
    }

    // ===================================================================================================================
    // Method to read rest of the response.
    // ===================================================================================================================

    /**
     * Reads the remaining tokens of the response, throwing on a reported error and logging the debug log
     * messages to the task.
     */
    public void readRestOfResponse(JsonParser parser) throws IOException {
        String fieldName;
        // The loop ends when nextToken returns null at end of input. currentName reports the
        // enclosing field's name, so the "error" branch can match on the field-name token itself.
        while (parser.nextToken() != null) {
            interruptionChecker.check();
            fieldName = parser.currentName();
            // Error
            if ("error".equals(fieldName)) {
                // Moves from the field name to its value. A value that has no string form gives
                // null, which becomes an empty message; for example, {"error":"Timeout"} produces
                // "Performance API error: Timeout".
                parser.nextToken();
                String errorMessage = parser.getValueAsString() != null ? parser.getValueAsString() : "";
                taskLogger.logError("Performance API error: {}", errorMessage, getClass());
                // The exception carries status 200, with the message as its status text and as its
                // UTF-8 body.
                throw new RestClientResponseException("Performance API error: " + errorMessage, HttpStatus.OK.value(), errorMessage, null, errorMessage.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            } else if ("debug".equals(fieldName)) {
                // Debug log messages
                while (parser.nextToken() != null) {
                    fieldName = parser.currentName();
                    if ("logs".equals(fieldName) && parser.nextToken() == JsonToken.START_ARRAY) {
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            taskLogger.log("Performance API: {}", parser.getValueAsString(), getClass());
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    // ===================================================================================================================
    // Common assert-methods that throw a parser exception if the next token is not the required one.
    // ===================================================================================================================

    public static void readStartObject(JsonParser parser, String error) throws IOException {
        // Each read* helper moves exactly one token forward before comparing. On a mismatch, the
        // exception receives the parser, for its position, together with the caller's message.
        if (parser.nextToken() != JsonToken.START_OBJECT) {
            throw new LordeTiaJsonParseException(parser,  error);
        }
    }

    public static void readStartArray(JsonParser parser, String error) throws IOException {
        if (parser.nextToken() != JsonToken.START_ARRAY) {
            throw new LordeTiaJsonParseException(parser, error);
        }
    }

    public static void readEndArray(JsonParser parser, String error) throws IOException {
        if (parser.nextToken() != JsonToken.END_ARRAY) {
            throw new LordeTiaJsonParseException(parser, error);
        }
    }

    /**
     * Does not move the parser; it checks the token the caller has already reached, for example
     * after its own nextToken call.
     */
    public static void expectStartArray(JsonParser parser, String error) throws IOException {
        if (parser.currentToken() != JsonToken.START_ARRAY) {
            throw new LordeTiaJsonParseException(parser, error);
        }
    }

    public static void expectEndArray(JsonParser parser, String error) throws IOException {
        if (parser.currentToken() != JsonToken.END_ARRAY) {
            throw new LordeTiaJsonParseException(parser, error);
        }
    }

    public static void readField(JsonParser parser, String fieldName, String error) throws IOException {
        // nextName moves forward one token and returns a name only if that token is a field name,
        // otherwise null. A missing or different field therefore fails, but a null fieldName
        // accepts any token that is not a name.
        if (!Objects.equals(fieldName, parser.nextName())) {
            throw new LordeTiaJsonParseException(parser, error);
        }
    }

    public static void readValueString(JsonParser parser, String error) throws IOException {
        if (parser.nextToken() != JsonToken.VALUE_STRING) {
            throw new LordeTiaJsonParseException(parser, error);
        }
    }

    /**
     * Moves one token forward and returns its text with no check of the token type, unlike
     * readValueString.
     */
    public static String readStringValue(JsonParser parser) throws IOException {
        parser.nextToken();
        return parser.getValueAsString();
    }
}

/*
 * Streams a JSON body shaped as {"result": [[sysId, base64], ...], ...} with a Jackson parser and
 * reports each entry to a Callback. The order is start, then beforeRecord, readRecordData and
 * afterRecord for each entry, then end. end runs only after the array and the rest of the response
 * have been read, so a parse error skips it.
 */
package com.lordeTia.ws.impl.rest.attachment;

import com.lordeTia.ws.impl.rest.json.parser.JsonParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.stereotype.Component;

import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.core.json.JsonFactory;

@Component
public class AttachmentBatchResponseParser {

    private final JsonFactory jsonFactory = new JsonFactory();
    private final JsonParserUtils jsonParserUtils;

    public AttachmentBatchResponseParser(JsonParserUtils jsonParserUtils) {
        this.jsonParserUtils = jsonParserUtils;
    }

    /**
     * start is called before the parser is created, so it runs even when the body is not valid
     * JSON.
     */
    public void parse(InputStream is, Callback callback) throws IOException {
        callback.start();

        try (JsonParser p = jsonFactory.createParser(is)) {
            JsonParserUtils.readStartObject(p, "Expected start token.");

            JsonParserUtils.readField(p, "result", "Expected 'result' field.");

            JsonParserUtils.readStartArray(p, "Expected array start for result field.");

            // Each entry is an inner array: [sysId, base64 content]
            while (p.nextToken() != JsonToken.END_ARRAY) {
                // The loop has already moved onto the inner array's opening token, which
                // expectStartArray checks without advancing.
                callback.beforeRecord();
                JsonParserUtils.expectStartArray(p, "Expected inner array entry.");

                String attachmentSysId = JsonParserUtils.readStringValue(p);
                JsonParserUtils.readValueString(p, "Expected VALUE_STRING, got: " + p.currentToken());

                // The parser stands on the base64 string here; readBinaryValue decodes it into the
                // given stream, so the reader must be used inside readRecordData.
                callback.readRecordData(attachmentSysId, p::readBinaryValue);

                JsonParserUtils.readEndArray(p, "Expected inner array with exactly 2 elements.");

                callback.afterRecord(attachmentSysId);
            }

            // Consumes any fields after result so the whole response is read before end.
            JsonParserUtils.expectEndArray(p, "Expected array end for result field.");

            jsonParserUtils.readRestOfResponse(p);

            callback.end();
        }
    }

    @FunctionalInterface
    public interface DataReader {
        void read(OutputStream out) throws IOException;
    }

    /**
     * Hooks are package-private, so only subclasses in this package can override them.
     */
    public static class Callback {
        void start() {
        }

        void beforeRecord() {
        }

        /**
         * By default the content is decoded into a null stream and discarded.
         */
        void readRecordData(String attachmentSysId, DataReader reader) throws IOException {
            reader.read(OutputStream.nullOutputStream());
        }

        void afterRecord(String attachmentSysId) {
        }

        void end() {
        }
    }
}

package com.lordeTia.ws.unmarshaller.generic;

import java.io.InputStream;

import org.springframework.http.HttpInputMessage;

import tools.jackson.core.JsonParser;

/**
 * Details about json parser
 *
 * @param jsonParser Json parser
 * @param inputStream Input stream of json parser
 * @param httpInputMessage HTTP input message the json parser reads from
 */
public record JsonParserDetails(JsonParser jsonParser, InputStream inputStream, HttpInputMessage httpInputMessage) {
}

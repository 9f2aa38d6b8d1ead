/*
 * Contract for readers that turn a web-service reply into a typed result. supports lets a caller
 * pick the reader whose result type matches the requested class.
 */
package com.lordeTia.ws.unmarshaller;

import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.io.IOException;

import org.springframework.oxm.XmlMappingException;
import org.springframework.ws.WebServiceMessage;

public interface SncUnmarshaller<T> {

    T unmarshal(WebServiceMessage message, UnmarshallerData unmarshallerData) throws IOException, XmlMappingException;

    boolean supports(Class<?> classType);
}

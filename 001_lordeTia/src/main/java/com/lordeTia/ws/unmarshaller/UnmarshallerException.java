package com.lordeTia.ws.unmarshaller;

import org.springframework.oxm.UnmarshallingFailureException;

/**
 * A response that cannot be unmarshalled: unknown XML format, a SOAP fault or a missing element.
 * It is an XmlMappingException, the failure type the unmarshal methods declare.
 */
public class UnmarshallerException extends UnmarshallingFailureException {

    public UnmarshallerException(String message) {
        super(message);
    }
}

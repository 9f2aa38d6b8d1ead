package com.lordeTia.ws.unmarshaller.generic;

/**
 * Value unmarshaller interface
 */
public interface ValueUnmarshaller<T> {

    /**
     * Unmarshall string to target class
     */
    public T unmarshal(String value);

}

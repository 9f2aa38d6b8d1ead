package com.lordeTia.service.export;

/**
 * Produces the String form of an object; isV2Api chooses the version 2 API form.
 */
public interface Exporter<T>
{
    String export(T object, boolean isV2Api);
}

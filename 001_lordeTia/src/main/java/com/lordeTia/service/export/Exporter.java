package com.lordeTia.service.export;

/**
 * Produces the String form of an object; the implementation decides what isV2Api changes.
 */
public interface Exporter<T>
{
    String export(T object, boolean isV2Api);
}

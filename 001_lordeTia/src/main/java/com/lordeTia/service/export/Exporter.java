package com.lordeTia.service.export;

/**
 * Produces the String form of an object; the implementation decides what formatted changes.
 */
public interface Exporter<T>
{
    String export(T object, boolean formatted);
}

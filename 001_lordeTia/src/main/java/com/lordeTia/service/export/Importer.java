/*
 * Turns raw import text into a typed result, such as parsed synchronizations.
 */
package com.lordeTia.service.export;

public interface Importer<T> {

    T doImport(String input);
}

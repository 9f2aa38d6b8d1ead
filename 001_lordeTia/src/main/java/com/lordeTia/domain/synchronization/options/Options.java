package com.lordeTia.domain.synchronization.options;

import java.util.List;

/**
 * Describes one option family: the values offered globally versus per synchronization, and their
 * string form for storage. In UseTmpTablesOptions, deserialize(serialize(v)) returns v for every
 * non-null value.
 */
public interface Options<T extends Option> {

    /**
     * Returns the name of synchronization options.
     *
     * @return Name of the synchronization options.
     */
    String getName();

    /**
     * Returns global synchronization options.
     *
     * @return List of global synchronization options.
     */
    List<T> getGlobalOptions();

    /**
     * Returns per synchronization options.
     *
     * @return List of per synchronization options.
     */
    List<T> getPerSyncOptions();

    /**
     * Returns global property of synchronization options.
     *
     * @return Global property as String.
     */
    String getGlobalProperty();

    /**
     * Converts option as String into Option object.
     *
     * @return Option object.
     */
    T deserialize(String value);

    /**
     * Converts Option object into option as String.
     *
     * @return Option as String.
     */
    String serialize(T value);
}

package com.lordeTia.domain.synchronization.options;

/**
 * A selectable value identified by its name and shown through its label.
 */
public interface Option {

    /**
     * Returns the name of the option
     *
     * @return Name of the option.
     */
    String getName();

    /**
     * Returns the label of the option
     *
     * @return Label of the option.
     */
    String getLabel();
}

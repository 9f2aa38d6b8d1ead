/*
 * ArrayList of SynchronizationNames; the second constructor copies the given collection's elements
 * in its iteration order.
 */
package com.lordeTia.dto;

import java.util.ArrayList;
import java.util.Collection;

public class SynchronizationNamesList extends ArrayList<SynchronizationNames> {

    public SynchronizationNamesList() {
    }

    public SynchronizationNamesList(Collection<? extends SynchronizationNames> c) {
        super(c);
    }
}

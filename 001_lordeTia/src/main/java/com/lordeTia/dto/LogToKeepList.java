/*
 * A LinkedList of LogToKeep entries; the second constructor copies the given collection's elements
 * in its iteration order.
 */
package com.lordeTia.dto;

import java.util.Collection;
import java.util.LinkedList;

public class LogToKeepList extends LinkedList<LogToKeep> {

    public LogToKeepList() {
        super();
    }

    public LogToKeepList(Collection c) {
        super(c);
    }

}

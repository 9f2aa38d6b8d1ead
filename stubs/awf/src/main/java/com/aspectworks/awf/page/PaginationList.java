/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.page;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one page together with the number of items of all pages.
 */
public class PaginationList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    private final int totalCount;

    public PaginationList(List<T> items, int totalCount) {
        super(items);
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}

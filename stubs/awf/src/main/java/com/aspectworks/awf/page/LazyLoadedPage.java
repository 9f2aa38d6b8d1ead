/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.page;

/**
 * A page whose items were loaded for it alone, the list carrying the item count of all pages.
 */
public class LazyLoadedPage<T> extends ListPage<T> {

    public LazyLoadedPage(PaginationList<T> items, int pageNumber, int pageSize) {
        super(items, items.getTotalCount(), pageNumber, pageSize);
    }
}

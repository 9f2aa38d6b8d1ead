/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.page;

import java.util.List;

/**
 * A page built from the items read for it.
 */
public class PageImpl<T> extends ListPage<T> {

    /**
     * The items of the requested page and the item count of all pages.
     */
    public PageImpl(PaginationList<T> items, PageInfo pageInfo) {
        super(items, items.getTotalCount(), pageInfo != null ? pageInfo.getPageNumber() : 1,
                pageInfo != null ? pageInfo.getPageSize() : items.size());
    }

    /**
     * All items on one page: the list's size is the total item count.
     */
    public PageImpl(List<T> items, int pageNumber, int pageSize) {
        super(items, items.size(), pageNumber, pageSize);
    }
}

/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.page;

import java.util.List;

/**
 * One page of items, with its position among all pages and the ordering it was read in.
 * Page and item numbers start at 1.
 */
public interface Page<T> extends Iterable<T> {

    List<T> getItems();

    int getTotalItems();

    int getPageSize();

    int getPageNumber();

    int getFirstPageNumber();

    int getLastPageNumber();

    int getFirstItemNumber();

    int getLastItemNumber();

    boolean hasNextPage();

    boolean hasPreviousPage();

    boolean isFirstPage();

    boolean isLastPage();

    String getOrderBy();

    Boolean getAscending();
}

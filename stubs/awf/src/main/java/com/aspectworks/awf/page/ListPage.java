/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.page;

import java.util.Iterator;
import java.util.List;

/**
 * A page over a list that holds the items of the current page, with the total item count,
 * the page number and size, and the ordering set by {@link #setOrdering}.
 */
public abstract class ListPage<T> implements Page<T> {

    private final List<T> items;

    private final int totalItems;

    private final int pageNumber;

    private final int pageSize;

    private String orderBy;

    private Boolean ascending;

    protected ListPage(List<T> items, int totalItems, int pageNumber, int pageSize) {
        this.items = items;
        this.totalItems = totalItems;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    /**
     * Records the column the items are ordered by and its direction.
     */
    public void setOrdering(String orderBy, Boolean ascending) {
        this.orderBy = orderBy;
        this.ascending = ascending;
    }

    @Override
    public String getOrderBy() {
        return orderBy;
    }

    @Override
    public Boolean getAscending() {
        return ascending;
    }

    @Override
    public List<T> getItems() {
        return items;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int getTotalItems() {
        return totalItems;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public int getFirstPageNumber() {
        return 1;
    }

    @Override
    public int getLastPageNumber() {
        if (pageSize <= 0 || totalItems <= 0) {
            return 1;
        }
        return (int) ((totalItems + (long) pageSize - 1) / pageSize);
    }

    @Override
    public int getFirstItemNumber() {
        if (totalItems <= 0 || items.isEmpty()) {
            return 0;
        }
        return (int) Math.min((long) Math.max(pageNumber - 1, 0) * Math.max(pageSize, 0) + 1, Integer.MAX_VALUE);
    }

    @Override
    public int getLastItemNumber() {
        if (getFirstItemNumber() == 0) {
            return 0;
        }
        return (int) Math.min((long) getFirstItemNumber() + items.size() - 1, totalItems);
    }

    @Override
    public boolean hasNextPage() {
        return pageNumber < getLastPageNumber();
    }

    @Override
    public boolean hasPreviousPage() {
        return pageNumber > getFirstPageNumber();
    }

    @Override
    public boolean isFirstPage() {
        return !hasPreviousPage();
    }

    @Override
    public boolean isLastPage() {
        return !hasNextPage();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[pageNumber=" + pageNumber + ", pageSize=" + pageSize
                + ", totalItems=" + totalItems + ", items=" + items.size() + "]";
    }
}

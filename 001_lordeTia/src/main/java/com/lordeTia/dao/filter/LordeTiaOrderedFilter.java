package com.lordeTia.dao.filter;

import com.aspectworks.awf.page.ListPage;
import com.aspectworks.awf.page.PageFilter;
import com.aspectworks.awf.page.PageImpl;
import com.aspectworks.awf.page.PageInfo;

/**
 * Adds per-column ordering to the paging filter. orderBy and ascending are parallel arrays matched
 * by index, and missing directions default to ascending.
 */
public class LordeTiaOrderedFilter extends PageFilter {
    private static final boolean DEFAULT_ASCENDING = true;

    private String[] orderBy;

    private Boolean[] ascending;


    public LordeTiaOrderedFilter() {
    }

    public LordeTiaOrderedFilter(final int pageNumber, final int pageSize) {
        super(pageNumber, pageSize);
    }

    public LordeTiaOrderedFilter(final PageInfo pageInfo) {
        super(pageInfo);
    }

    /**
     * Leaves ascending null, so getAscendingAt reports ascending for every column.
     */
    public LordeTiaOrderedFilter(final PageInfo pageInfo, final String[] orderBy) {
        super(pageInfo);
        setOrderBy(orderBy);
    }


    public Boolean[] getAscending() {
        return ascending;
    }

    /**
     * Return {@code true} for ascending or {@code false} for descending, if specified for the order-by column at the
     * given index.
     * If no explicit ascending was specified, {@link #DEFAULT_ASCENDING}
     * is returned, i.e. true, by default. Also if index goes beyond the amount of the orderBy values, the ascending
     * order will be true by default.
     *
     * @param index index of the order-by column
     * @return True for ascending order.
     */
    public Boolean getAscendingAt(final int index) {
        // Out-of-range or negative indexes fall back to the default. For example, orderBy {"a",
        // "b", "c"} with ascending {false} gives false, true, true. A null element inside the
        // array is returned as null.
        if (ascending != null && index >= 0 && index < ascending.length) {
            return ascending[index];
        }
        return DEFAULT_ASCENDING;
    }

    public void setAscending(final Boolean[] ascending) {
        this.ascending = ascending;
    }

    public String[] getOrderBy() {
        return orderBy;
    }

    /**
     * The array is kept as given, not copied, so later changes by the caller show through.
     */
    public void setOrderBy(final String[] orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Applies ordering info of this filter to the given list page. Only the first item of the
     * <code>orderBy</code> field bag is used.
     *
     * @param page page the ordering must be applied on
     * @param <P>  list page type
     * @return return list page with ordering applied to allow chaining
     */
    public <P extends ListPage<?>> P applyOrderingTo(P page) {
        // only the first order by statement can be applied to a list page
        if (orderBy != null && orderBy.length > 0) {
            // A list page holds only one ordering, so columns after the first are ignored.
            page.setOrdering(orderBy[0], getAscendingAt(0));
        }
        return page;
    }

    /**
     * Applies ordering info of this filter to the given page. Only the first item of the
     * <code>orderBy</code> field bag is used.
     *
     * @param page page the ordering must be applied on
     * @param <T>  page element type
     * @return updated page
     */
    public <T> PageImpl<T> applyOrderingTo(PageImpl<T> page) {
        // only the first order by statement can be applied to a page
        if (orderBy != null && orderBy.length > 0) {
            // As with list pages, only the first column and its direction reach the page.
            page.setOrdering(orderBy[0], getAscendingAt(0));
        }
        return page;
    }
}

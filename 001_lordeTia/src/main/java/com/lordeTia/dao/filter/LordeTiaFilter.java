package com.lordeTia.dao.filter;

import com.aspectworks.awf.page.PageInfo;

import java.util.Arrays;

import org.springframework.util.Assert;

/**
 * Represents a generic filter for selecting data from database. The filter has two parts:
 * <ul>
 * <li>Conditions part comprising of a list of conditions that is used to select the data from db</li>
 * <li>Data part comprising of paging and ordering info used on the list of selected data
 * (from the Filter from awf-hibernate-utils)</li>
 * </ul>
 */

public class LordeTiaFilter extends LordeTiaOrderedFilter {


    private ConditionGroup filterConditions;

    /**
     * Passes -1 for both page number and page size to the paging base, as SynchronizationsFilter's
     * no-argument constructor also does.
     */
    public LordeTiaFilter() {
        super(-1,-1);
    }

    public LordeTiaFilter(final int pageNumber, final int pageSize) {
        super(pageNumber, pageSize);
    }

    public LordeTiaFilter(final PageInfo pageInfo) {
        super(pageInfo);
    }

    public LordeTiaFilter(final PageInfo pageInfo, final String[] orderBy) {
        super(pageInfo);
        setOrderBy(orderBy);
    }

    /**
     * Unlike createOrderedBy, this does not check that orderBy and ascending have the same length.
     * A shorter ascending array falls back to ascending for the missing indexes.
     */
    public LordeTiaFilter(final PageInfo pageInfo, final String[] orderBy, final Boolean[] ascending) {
        super(pageInfo);
        setOrderBy(orderBy);
        setAscending(ascending);
    }

    /**
     * Constructor awaiting filter conditions{@link ConditionGroup}
     * @param filterConditions
     * @param pageInfo
     */
    public LordeTiaFilter(final ConditionGroup filterConditions, final PageInfo pageInfo) {
        super(pageInfo);
        this.filterConditions = filterConditions;
    }

    /**
     * Creates instance that specifies ascending ordering of data returned from DB by the given columns
     * @param pageInfo paging definition
     * @param columnNames at least one column name is expected
     * @return orderedFilter with ascending orderBy set to true
     * @throws IllegalArgumentException if {@code columnNames} is empty
     */
    public static LordeTiaFilter createAscendingOrderedBy(final PageInfo pageInfo, final String... columnNames) {
        return createOrderedBy(pageInfo, columnNames, true);
    }

    /**
     * Creates instance that specifies descending ordering of data returned from DB by the given columns
     * @param pageInfo paging definition
     * @param columnNames at least one column name is expected
     * @return orderedFilter with ascending orderBy set to false
     * @throws IllegalArgumentException if {@code columnNames} is empty
     */
    public static LordeTiaFilter createDescendingOrderedBy(final PageInfo pageInfo, final String... columnNames) {
        return createOrderedBy(pageInfo, columnNames, false);
    }

    /**
     * Gives every column the same direction. For example, columns {"name", "updated"} with false
     * become flags {false, false}. A null or empty column array fails the assertion with
     * IllegalArgumentException.
     */
    private static LordeTiaFilter createOrderedBy(final PageInfo pageInfo, final String[] columnNames, final boolean ascending) {
        Assert.notEmpty(columnNames, "At least one column to order by must be given.");

        final Boolean[] ascendingFlags = new Boolean[columnNames.length];
        Arrays.fill(ascendingFlags, ascending);

        return new LordeTiaFilter(pageInfo, columnNames, ascendingFlags);
    }

    public ConditionGroup getFilterConditions() {
        return filterConditions;
    }


    /**
     * False both when no conditions were set and when the group is empty, so callers can skip
     * building a WHERE part in either case.
     */
    public boolean hasNonEmptyFilterConditions() {
        return filterConditions != null && !filterConditions.isEmpty();
    }

    /**
     * Replaces the whole condition tree. SynchronizationFilterHelper relies on this to wrap
     * existing conditions in a new group.
     */
    public void setFilterConditions(ConditionGroup filterConditions) {
        this.filterConditions = filterConditions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final String pageNumber;
        final String pageSize;
        if (getPageInfo() != null) {
            pageNumber = Integer.toString(getPageInfo().getPageNumber());
            pageSize = Integer.toString(getPageInfo().getPageSize());
        } else {
            pageNumber = pageSize = "-";
        }
        return String.format("Filter{pageNumber=%s, pageSize=%s}", pageNumber, pageSize);
    }
}

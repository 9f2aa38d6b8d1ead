/*
 * Wraps another page of synchronization view rows and forwards every paging query (item and page
 * numbers, order, navigation flags) to it unchanged. It adds two lookups keyed by entity id. Both
 * lookups walk the page through the forwarded iterator and record one flag per row, so where two
 * rows share an entity id the later row in iteration order overwrites the earlier one.
 */
package com.lordeTia.dto;

import com.aspectworks.awf.page.Page;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SynchronizationViewDtoPage implements Page<SynchronizationViewDto> {
    /**
     * Delegate that holds the items and answers every Page query this class overrides.
     */
    private final Page<SynchronizationViewDto> page;

    public SynchronizationViewDtoPage(Page<SynchronizationViewDto> page) {
        this.page = page;
    }

    @Override
    public Iterator<SynchronizationViewDto> iterator() {
        return page.iterator();
    }

    @Override
    public int getFirstItemNumber() {
        return page.getFirstItemNumber();
    }

    @Override
    public int getFirstPageNumber() {
        return page.getFirstPageNumber();
    }

    @Override
    public List<SynchronizationViewDto> getItems() {
        return page.getItems();
    }

    @Override
    public int getLastItemNumber() {
        return page.getLastItemNumber();
    }

    @Override
    public int getLastPageNumber() {
        return page.getLastPageNumber();
    }

    @Override
    public int getPageNumber() {
        return page.getPageNumber();
    }

    @Override
    public int getPageSize() {
        return page.getPageSize();
    }

    @Override
    public int getTotalItems() {
        return page.getTotalItems();
    }

    @Override
    public boolean hasNextPage() {
        return page.hasNextPage();
    }

    @Override
    public boolean hasPreviousPage() {
        return page.hasPreviousPage();
    }

    @Override
    public boolean isFirstPage() {
        return page.isFirstPage();
    }

    @Override
    public boolean isLastPage() {
        return page.isLastPage();
    }

    @Override
    public String getOrderBy() {
        return page.getOrderBy();
    }

    @Override
    public Boolean getAscending() {
        return page.getAscending();
    }

    public Map<Long, Boolean> getIsRunningMap() {
        // Sized from the page size rather than the item count, so on a last page with fewer rows
        // this only reserves extra capacity.
        Map<Long, Boolean> map = Maps.newHashMapWithExpectedSize(getPageSize());

        for (var sync : this) {
            map.put(sync.getEntityId(), sync.isRunning());
        }

        return map;
    }

    /**
     * Same walk as getIsRunningMap but records the waiting flag, so for the same page both maps
     * have the same keys.
     */
    public Map<Long, Boolean> getIsWaitingMap() {
        Map<Long, Boolean> map = new HashMap<>(getPageSize());

        for (var sync : this) {
            map.put(sync.getEntityId(), sync.isWaiting());
        }

        return map;
    }
}

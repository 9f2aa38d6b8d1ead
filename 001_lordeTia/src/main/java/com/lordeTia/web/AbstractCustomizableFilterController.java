package com.lordeTia.web;

import com.aspectworks.awf.messages.Message;
import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.util.UrlEncoder;
import com.lordeTia.web.filter.query.EncodedQueryConverter;
import com.lordeTia.web.synchronization.form.SynchronizationsFilterForm;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adds parsing of a user-entered encoded filter condition on top of the base paging and ordering.
 */
public abstract class AbstractCustomizableFilterController extends AbstractFilterableController {

    @Autowired
    protected EncodedQueryConverter encodedQueryConverter;

    /**
     * Prepares {@link SynchronizationsFilter} and {@link SynchronizationsFilterForm} to use custom filter. User entered
     * filter is sent encoded as http parameter.
     *
     * @param filterConditions - Encoded custom filter from JSP
     * @return list of messages from parsing the filter
     */
    public List<Message> initSyncFilter(SynchronizationsFilter filter, SynchronizationsFilterForm form, Integer pageNumber, String filterConditions) {
        // No condition entry map is given.
        return initSyncFilter(filter, form, pageNumber, filterConditions, null);
    }

    /**
     * Prepares {@link SynchronizationsFilter} and {@link SynchronizationsFilterForm} to use custom filter. User entered
     * filter is sent encoded as http parameter.
     *
     * @param filterConditions - Encoded custom filter from JSP
     * @return list of messages from parsing the filter
     */
    public List<Message> initSyncFilter(SynchronizationsFilter filter, SynchronizationsFilterForm form, Integer pageNumber, String filterConditions,
            Map<String, ConditionEntry> conditionEntryMap) {
        // Order and paging are set before parsing, so they apply even when the conditions fail to
        // parse.
        initFilterInSyncForm(form, filter, pageNumber);

        EncodedQueryConverter.ParsedFilterCondition parsedFilterCondition = encodedQueryConverter.rawToCondition(filterConditions,
                EncodedQueryConverter.ColumnNameMapper.NOOP, conditionEntryMap);
        // Conditions are replaced only when parsing yields one. Otherwise the filter keeps what it
        // had, and parse problems come back as messages. The cast expects the root condition to be
        // a ConditionGroup.
        parsedFilterCondition.condition().ifPresent(condition -> filter.setFilterConditions((ConditionGroup) condition));
        return parsedFilterCondition.messages();
    }

    /**
     * Prepares {@link SynchronizationsFilter} and {@link SynchronizationsFilterForm} to use custom filter.
     *
     * @param parsedFilterCondition - parsed filter condition
     * @return list of messages from parsing the filter
     */
    public List<Message> initSyncFilter(SynchronizationsFilter filter, SynchronizationsFilterForm form, Integer pageNumber,
            EncodedQueryConverter.ParsedFilterCondition parsedFilterCondition) {
        initFilterInSyncForm(form, filter, pageNumber);
        parsedFilterCondition.condition().ifPresent(condition -> filter.setFilterConditions((ConditionGroup) condition));
        return parsedFilterCondition.messages();
    }

    /**
     * Builds a URL query string with the URL-encoded custom filter and the order parameters of the {@link LordeTiaFilter}.
     */
    public String prepareJsonUrl(String json, LordeTiaFilter filter) {
        // The result always starts with '?' and every parameter ends with '&'. For example:
        // ?filter=...&orderBy=name&ascending=false&. With empty json and a null filter, it is just
        // '?'.
        StringBuilder sb = new StringBuilder();
        sb.append("?");
        if (json != null && !json.isEmpty()) {
            sb.append(FILTER_PARAM).append("=").append(UrlEncoder.encodeParam(json)).append("&");
        }
        if (filter != null) {
            String[] orderByArray;
            // Order columns and ascending flags fall back to the defaults independently, so the
            // two lists can differ in length.
            if (filter.getOrderBy() != null && filter.getOrderBy().length > 0) {
                orderByArray = filter.getOrderBy();
            } else {
                orderByArray = getDefaultOrderColumn();
            }
            for (String orderBy : orderByArray) {
                sb.append(ORDER_BY_PARAM).append("=").append(orderBy).append("&");
            }

            Boolean[] ascendingArray;
            if (filter.getAscending() != null && filter.getAscending().length > 0) {
                ascendingArray = filter.getAscending();
            } else {
                ascendingArray = getDefaultOrderAscending();
            }
            for (Boolean ascending : ascendingArray) {
                sb.append(ASCENDING_PARAM).append("=").append(ascending).append("&");
            }
        }
        return sb.toString();
    }

    private void initFilterInSyncForm(SynchronizationsFilterForm form, LordeTiaFilter filter, Integer pageNumber) {
        // Unlike orderBy, an empty ascending array is kept; only null is replaced by the default.
        if (form.getAscending() == null) {
            form.setAscending(getDefaultOrderAscending());
        }
        if (form.getOrderBy() == null || form.getOrderBy().length == 0) {
            form.setOrderBy(getDefaultOrderColumn());
        }
        filter.setOrderBy(form.getOrderBy());
        filter.setAscending(form.getAscending());
        filter.setPageInfo(createPageInfo(pageNumber));
    }

    protected Boolean[] getDefaultOrderAscending() {
        return new Boolean[] { DEFAULT_ORDER_ASCENDING };
    }

    protected abstract String[] getDefaultOrderColumn();

    private PageInfo createPageInfo(Integer pageNumber) {
        // A null or negative page number becomes page 1; 0 is passed through unchanged.
        if (pageNumber == null || pageNumber < 0) {
            return new PageInfo(1, getPageSize());
        }
        return new PageInfo(pageNumber, getPageSize());
    }

}

package com.lordeTia.web;

import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.breadcrumbs.BreadcrumbViewModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * <p>Common base class for LordeTia controllers that support filtering and paging results for screens that provide
 * list of some entity, such as execution log screen.</p>
 *
 *
 */

public abstract class AbstractFilterableController extends ValidationControllerSupport {

    /**
     * The default sort is descending.
     */
    protected  static final boolean DEFAULT_ORDER_ASCENDING = false;

    protected static final String ASCENDING_PARAM = "ascending";

    protected static final String ORDER_BY_PARAM = "orderBy";

    protected static final String PAGE_NUMBER_PARAM = "pageInfo.pageNumber";

    protected static final String FILTER_PARAM = "filter";

    /**
     * Provider for access to the configuration properties
     */
    @Autowired
    protected PropertiesAccessor propertiesAccessor;

    @ModelAttribute("filterBreadcrumb")
    public BreadcrumbViewModel getBreadcrumbViewModel() {
        return new BreadcrumbViewModel();
    }

    /**
     * Turns a negative page number into 1 and always overwrites the page size from properties
     * before the subclass ordering is applied. The page info must not be null.
     */
    protected LordeTiaFilter initFilter(LordeTiaFilter filter) {
        // init filter to ensure default setting
        if (filter.getPageInfo().getPageNumber() < 0) {
            filter.getPageInfo().setPageNumber(1);
        }

        // always get page size from properties
        filter.getPageInfo().setPageSize(getPageSize());

        setOrderClause(filter);

        return filter;
    }

    /**
     * Populate filter with order by and ascending criteria.
     */
    protected void setOrderClause(LordeTiaFilter filter) {
    }

    /**
     * Reads lordeTia.defaultPageSize, or 25 if it is unset. When a subclass names its own
     * property, that property is used, falling back to this default.
     */
    protected Integer getPageSize() {
        Integer defaultPageSize = propertiesAccessor.getProperty("lordeTia.defaultPageSize", Integer.class, Integer.valueOf(25));
        if (getPageSizeProperty() != null) {
            return propertiesAccessor.getProperty(getPageSizeProperty(), Integer.class, defaultPageSize);
        }
        return defaultPageSize;
    }

    /**
     * Subclasses return a property key to give their screen its own page size.
     */
    protected String getPageSizeProperty() {
        return null;
    }

}

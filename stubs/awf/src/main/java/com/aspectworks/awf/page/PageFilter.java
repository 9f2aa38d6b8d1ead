/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.page;

import java.io.Serializable;

/**
 * A filter that asks for one page of results. Without a {@link PageInfo} all results are asked for.
 */
public class PageFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private PageInfo pageInfo;

    public PageFilter() {
    }

    public PageFilter(int pageNumber, int pageSize) {
        this(new PageInfo(pageNumber, pageSize));
    }

    public PageFilter(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }
}

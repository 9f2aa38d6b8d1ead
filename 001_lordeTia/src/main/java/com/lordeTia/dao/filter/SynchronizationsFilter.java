/*
 * Extends LordeTiaFilter with one extra field, a SynchronizationEntity set through a constructor
 * or the setter. The no-argument and entity constructors give -1 for page number and size, while
 * the others take paging as given.
 */
package com.lordeTia.dao.filter;

import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

public class SynchronizationsFilter extends LordeTiaFilter {

	private SynchronizationEntity synchronization;
	
	public SynchronizationsFilter() {
		super(-1, -1);
	}

	public SynchronizationsFilter(SynchronizationEntity sync) {
		this();
		this.synchronization = sync;
	}

	public SynchronizationsFilter(int pageNumber, int pageSize) {
		super(pageNumber, pageSize);
	}

	public SynchronizationsFilter(PageInfo pageInfo) {
		super(pageInfo);
	}

	public SynchronizationEntity getSynchronization() {
		return synchronization;
	}

	public void setSynchronization(SynchronizationEntity synchronization) {
		this.synchronization = synchronization;
	}

}

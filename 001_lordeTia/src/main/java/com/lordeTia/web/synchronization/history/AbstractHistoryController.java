package com.lordeTia.web.synchronization.history;

import com.lordeTia.web.AbstractCustomizableFilterController;

/**
 * Abstract class for listing synchronization activity for the synchronization overview page.
 *
 */
public abstract class AbstractHistoryController extends AbstractCustomizableFilterController {

	private static final String PAGE_SIZE_PROPERTY = "lordeTia.history.defaultPageSize";

	/**
	 * Newest start date first. The id, also descending, breaks ties so that rows with the same
	 * start date keep one order between page loads.
	 */
	@Override
	protected String[] getDefaultOrderColumn() {
		return new String[] { "startDate",
				// Add additional sort condition to have static order
				"id" };
	}

	@Override
	protected Boolean[] getDefaultOrderAscending() {
		return new Boolean[] { false,
				// Add additional sort condition to have static order
				false };
	}

	@Override
	protected String getPageSizeProperty() {
		return PAGE_SIZE_PROPERTY;
	}
}

/*
 * Holds the breadcrumb entries a view renders, in root-first order. The list starts empty.
 */
package com.lordeTia.web.breadcrumbs;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbViewModel {
	private List<BreadcrumbEntry> items = new ArrayList<BreadcrumbEntry>();

	public List<BreadcrumbEntry> getItems() {
		return items;
	}

	public void setItems(List<BreadcrumbEntry> items) {
		this.items = items;
	}
}

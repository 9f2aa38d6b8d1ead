/*
 * Breadcrumb entry that adds a filter URL and a divider URL to the name and URL it passes to its
 * parent class. It is a plain mutable bean, and the no-argument constructor leaves both added URLs
 * null until the setters fill them.
 */
package com.lordeTia.web.breadcrumbs;

public class BreadcrumbFilterEntry extends BreadcrumbEntry {
	private String filterUrl;
	private String dividerUrl;
	
	public BreadcrumbFilterEntry() {
	}
	
	public BreadcrumbFilterEntry(String name, String url, String filterUrl, String dividerUrl) {
		super(name, url);
		
		this.filterUrl = filterUrl;
		this.dividerUrl = dividerUrl;
	}
	
	public String getFilterUrl() {
		return filterUrl;
	}
	public void setFilterUrl(String filterUrl) {
		this.filterUrl = filterUrl;
	}
	
	
	public String getDividerUrl() {
		return dividerUrl;
	}
	public void setDividerUrl(String dividerUrl) {
		this.dividerUrl = dividerUrl;
	}
	
	@Override
	public String toString() {
		return "BreadcrumbFilterEntry [dividerUrl=" + dividerUrl + ", filterUrl=" + filterUrl + ", getUrl()="
				+ getUrl() + ", getName()=" + getName() + "]";
	}
}

package com.lordeTia.web.breadcrumbs;

/**
 * One breadcrumb: the text shown and the URL it links to.
 */
public class BreadcrumbEntry {
	private String name;
	private String url;

	/**
	 * Leaves name and url null until the setters are called.
	 */
	public BreadcrumbEntry() {
	}

	public BreadcrumbEntry(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "BreadcrumbEntry [name=" + name + ", url=" + url + "]";
	}
}

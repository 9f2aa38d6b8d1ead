/*
 * Strategy for finding the breadcrumb one level above a step, or null at the root.
 */
package com.lordeTia.web.breadcrumbs;

import org.springframework.ui.ModelMap;

public interface ParentProvider {
	public Breadcrumb findParent(Breadcrumb navigation, ModelMap model);
}

/*
 * Resolves a parent from the annotation's own parent and parentMethod values, and returns null
 * when neither leads to an annotated target.
 */
package com.lordeTia.web.breadcrumbs;

import java.lang.reflect.Method;

import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;

@Component
public class DefaultParentProvider implements ParentProvider {
	@Override
	public Breadcrumb findParent(final Breadcrumb breadcrum, final ModelMap model) {
		Breadcrumb retval = null;

		// Only the first class in parent() is consulted; any further entries are ignored.
		if (breadcrum.parent().length > 0) {
			final Class<?> entryClass = breadcrum.parent()[0];

			final String methodName = breadcrum.parentMethod();

			if (StringUtils.hasText(methodName)) {
				// getMethods covers public methods, including inherited ones. If several annotated
				// overloads share the name, the last one found is kept.
				for (final Method method : entryClass.getMethods()) {
					if ((method.getName().equals(methodName)) && (method.isAnnotationPresent(Breadcrumb.class))) {
						retval = method.getAnnotation(Breadcrumb.class);
					}
				}
			} else {
				// Without a method name, the annotation on the parent class itself is used.
				if (entryClass.isAnnotationPresent(Breadcrumb.class)) {
					retval = entryClass.getAnnotation(Breadcrumb.class);
				}
			}
		}

		return retval;
	}
}

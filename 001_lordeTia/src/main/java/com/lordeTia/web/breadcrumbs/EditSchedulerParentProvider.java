/*
 * Chooses the parent of an edit page from the "syncIds" set in the model. Exactly one id leads to
 * the detail controller's breadcrumb; a null set, an empty set or several ids lead to the list
 * controller's breadcrumb.
 */
package com.lordeTia.web.breadcrumbs;

import com.lordeTia.web.synchronization.DetailSynchronizationController;
import com.lordeTia.web.synchronization.ListSynchronizationsController;

import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;

@Component
public class EditSchedulerParentProvider implements ParentProvider {
	private static final String IDS_PARAM_NAME = "syncIds";
	private static final String ID_PARAM_NAME = "syncId";

	@Override
	public Breadcrumb findParent(final Breadcrumb breadcrum, final ModelMap model) {

		@SuppressWarnings("unchecked")
		Set<Long> ids = (Set<Long>) model.get(IDS_PARAM_NAME);

		if ((ids != null) && (ids.size() == 1)) {
			// Copies the single id into the model under "syncId", which changes the model the rest
			// of the request also uses.
			model.addAttribute(ID_PARAM_NAME, ids.iterator().next());
			return DetailSynchronizationController.class.getAnnotation(Breadcrumb.class);
		} else {
			return ListSynchronizationsController.class.getAnnotation(Breadcrumb.class);
		}
	}
}

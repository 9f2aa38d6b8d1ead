/*
 * Renders the history of finished synchronization activity logs across all synchronizations and
 * turns submitted filter conditions into a shareable URL. The GET handler builds a
 * SynchronizationsFilter from the form, page number and encoded filter string through the
 * inherited initSyncFilter, then fills the "fullHistory" view with breadcrumbs, the matching logs
 * and two display flags. The inherited defaults from AbstractHistoryController sort by startDate
 * descending, then id descending, and read the page size from its own property. The POST handler
 * returns an absolute URL for the same page with the filter conditions encoded into it.
 */
package com.lordeTia.web.synchronization.history;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.mirrordb.MirrorDbService;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.breadcrumbs.BreadcrumbViewModel;
import com.lordeTia.web.breadcrumbs.UrlBreadcrumbProvider;
import com.lordeTia.web.synchronization.ListSynchronizationsController;
import com.lordeTia.web.synchronization.dataView.DataViewVisibility;
import com.lordeTia.web.synchronization.form.SynchronizationsFilterForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * UI controller to show the history of all synchronizations.
 *
 */
@Controller
@RequestMapping(path = FullHistoryController.URL)
@Breadcrumb(
	url = FullHistoryController.URL,
	key = "breadcrumb.synchronization.fullHistory",
	parent = ListSynchronizationsController.class)
public class FullHistoryController extends AbstractHistoryController {

	/**
	 * Used as the request mapping, as the breadcrumb URL and as the path in the URL returned by
	 * filterSyncHistory.
	 */
	public static final String URL = "/synchronization/history";
	public static final String SYNCHRONIZATION_HISTORY = "fullHistory";

	@Autowired
	private ActivityLogService activityLogService;

	@Autowired
	private UrlBreadcrumbProvider breadcrumbProvider;

	@Autowired
	private BaseUrlProvider baseUrlProvider;

	@Autowired
	private MirrorDbService mirrorDbService;

	@Autowired
	private DataViewVisibility dataViewVisibility;

	/**
	 * The filter must be fully initialised before it is passed to the breadcrumb provider and the
	 * log query, because both read it.
	 */
	@GetMapping
	public String showFullHistory(
		@RequestParam(required = false, value = "pageInfo.pageNumber") Integer pageNumber,
		@ModelAttribute("syncFilterForm") SynchronizationsFilterForm synchronizationsFilterForm,
		ModelMap model,
		@ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
		@RequestParam(required = false, value = "filter") String encodedFilterConditions
	) {
		// The filter is created with no synchronization, unlike the per-synchronization history,
		// so logs of every synchronization can match.
		SynchronizationsFilter filter = new SynchronizationsFilter();
		initSyncFilter(filter, synchronizationsFilterForm, pageNumber, encodedFilterConditions);

		breadcrumbProvider.generateBreadcrumb(breadcrumbModel, filter, URL, model);

		model.addAttribute("filterBreadcrumb", breadcrumbModel);
		// Only finished activity logs are listed, paged and ordered by the filter.
		model.addAttribute("activityLogs", activityLogService.getFinishedActivityLogs(filter));

		// One of the MirrorDbs includes data - to show Data tab.
		model.addAttribute("dataTabEnabled", mirrorDbService.findAllIds()
			.stream()
			.anyMatch(dataViewVisibility::visible));

		// Missing property falls back to true, so tags are shown unless explicitly turned off.
		model.addAttribute("showTags", propertiesAccessor.getProperty("lordetia.overview.showTags", Boolean.class, true));

		return SYNCHRONIZATION_HISTORY;
	}

	/**
	 * Matches only POSTs carrying action=filter; the JSON body is the target URL string, not the
	 * filtered data.
	 */
	@PostMapping(params = "action=filter", produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public String filterSyncHistory(@RequestParam(required = false, value = "filter") String filterConditions) {
		// The URL is the base URL, then /synchronization/history, then whatever prepareJsonUrl
		// builds from the conditions; null is passed as its second argument.
		return baseUrlProvider.getValue() + URL + prepareJsonUrl(filterConditions, null);
	}
}

/*
 * Serves the history of one synchronization, identified by the syncId path variable: a filtered,
 * paged list of its finished activity logs, a filter endpoint returning the list URL, a page for a
 * single log, and three downloads for that log. Every per-log endpoint first checks that the log
 * exists and belongs to the synchronization in the path, throwing LordeTiaException otherwise;
 * showLog does this inline, the downloads through assertActivityLogExists. The dry-run and plain
 * log downloads stream a single text file through downloadFile, while downloadLogs writes a ZIP
 * holding the log plus a text rendering of the activity built by activityAsText.
 */
package com.lordeTia.web.synchronization.history;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logs.server.ServerLogs;
import com.lordeTia.service.mirror.logger.DownloadableLogContent;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultFileLocator;
import com.lordeTia.service.mirror.replication.phase.Activity;
import com.lordeTia.service.mirror.replication.phase.ActivityJsonAccess;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.IOUtils;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.breadcrumbs.BreadcrumbViewModel;
import com.lordeTia.web.breadcrumbs.UrlBreadcrumbProvider;
import com.lordeTia.web.synchronization.DetailSynchronizationController;
import com.lordeTia.web.synchronization.activity.ActivityAsText;
import com.lordeTia.web.synchronization.activity.ActivitySynchronizationController;
import com.lordeTia.web.synchronization.activity.ActivityTranslationsGenerator;
import com.lordeTia.web.synchronization.dataView.DataViewVisibility;
import com.lordeTia.web.synchronization.form.SynchronizationsFilterForm;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller to load history details for synchronization per selected synchronizationId.
 *
 */
@Controller
@RequestMapping("/synchronization/{syncId}/history")
@Breadcrumb(url = HistorySynchronizationController.URL, key = "breadcrumb.synchronization.history",
	parent = DetailSynchronizationController.class)
public class HistorySynchronizationController extends AbstractHistoryController {

	/**
	 * Created from getClass(), so entries are logged under the runtime class name.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private SynchronizationService synchronizationService;

	@Autowired
	private ActivityLogService activityLogService;

	@Autowired
	private MirrorLoggerService mirrorLoggerService;

	@Autowired
	private UrlBreadcrumbProvider breadcrumbProvider;

	@Autowired
	private BaseUrlProvider baseUrlProvider;

	/**
	 * Used both to tell the log page whether a dry-run result file exists and to stream that file
	 * for download.
	 */
	@Autowired
	private DryRunResultFileLocator dryRunResultFileLocator;

	@Autowired
	private ServerLogs serverLogs;

	/**
	 * Together with translationsGenerator, only used by activityAsText to turn the stored activity
	 * JSON into text.
	 */
	@Autowired
	private ActivityJsonAccess activityJsonAccess;

	@Autowired
	private ActivityTranslationsGenerator translationsGenerator;

	@Autowired
	private DataViewVisibility dataViewVisibility;

	public static final String SYNCHRONIZATION_HISTORY = "historySynchronization";
	/**
	 * View rendered for a single log by showLog.
	 */
	private static final String SYNCHRONIZATION_LOG = "logSynchronization";
	/**
	 * Template containing {syncId}; filterSyncHistory replaces the placeholder with the real id
	 * before returning the URL.
	 */
	public static final String URL = "/synchronization/{syncId}/history";

	@GetMapping
	public String showHistory(
		@RequestParam(required = false, value = "pageInfo.pageNumber") Integer pageNumber,
		@PathVariable Long syncId,
		@ModelAttribute("syncFilterForm") SynchronizationsFilterForm synchronizationsFilterForm,
		ModelMap model,
		@ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
		@RequestParam(required = false, value = "filter") String encodedFilterConditions
	) {
		SynchronizationEntity syncEntity = synchronizationService.findById(syncId);

		// Overwrites any submitted synchronization name with the one from the path, so the form
		// always shows this synchronization.
		synchronizationsFilterForm.setSynchronizationName(syncEntity.getName());
		// The filter starts out bound to this synchronization; initSyncFilter then adds the form,
		// paging and encoded conditions on top.
		SynchronizationsFilter filter = new SynchronizationsFilter(syncEntity);
		initSyncFilter(filter, synchronizationsFilterForm, pageNumber, encodedFilterConditions);

		model.addAttribute("syncId", syncId);
		model.addAttribute("synchronization", syncEntity);
		model.addAttribute("synchronizationNameStatus", "disabled");

		breadcrumbProvider.generateBreadcrumb(breadcrumbModel, filter, URL, model);

		model.addAttribute("filterBreadcrumb", breadcrumbModel);
		// The query is scoped by the synchronization's entity id as well as the filter.
		Page<ActivityLogViewEntity> logs = activityLogService.getFinishedActivityLogs(syncEntity.getEntityId(), filter);
		model.addAttribute("activityLogs", logs);

		// Unlike the full history, which checks every MirrorDb id, the Data tab here depends only
		// on this synchronization's priority MirrorDb.
		model.addAttribute("dataTabEnabled", dataViewVisibility.visible(syncEntity.getMirrorDbPriorityId()));

		return SYNCHRONIZATION_HISTORY;
	}

	@PostMapping(params = "action=filter", produces = APPLICATION_JSON_VALUE)
	@ResponseBody
	public String filterSyncHistory(
		@PathVariable Long syncId,
		@RequestParam(required = false, value = "filter") String filterConditions
	) {
		String baseUrl = baseUrlProvider.getValue() + URL + prepareJsonUrl(filterConditions, null);
		// Example: syncId 42 turns the path into /synchronization/42/history, followed by the
		// prepared filter part.
		return baseUrl.replace("{syncId}", String.valueOf(syncId));
	}

	/**
	 * Mapped without an HTTP method, so any method reaches it; startLine is optional and passed on
	 * to the log reader.
	 */
	@RequestMapping("{logId}/log")
	@Breadcrumb(url = "/synchronization/{syncId}/history/{logId}/log", key = "breadcrumb.synchronization.history.log",
		parent = ActivitySynchronizationController.class)
	public String showLog(@PathVariable Long syncId, @PathVariable Long logId, @RequestParam(required = false) Integer startLine, ModelMap model) {
		ActivityLogEntity log = activityLogService.getActivityLog(logId);
		// Missing log, log without synchronization, and log from another synchronization all raise
		// the same error; the short-circuit order keeps getSynchronization() from being
		// dereferenced when it is null.
		if (log == null || log.getSynchronization() == null || !log.getSynchronization().getEntityId().equals(syncId)) {
			throw new LordeTiaException(ResolvableMessageContext.of("error.synchronization.activityLog.not.exist"));
		}

		model.addAttribute("syncId", syncId);
		model.addAttribute("synchronization", synchronizationService.findById(syncId));

		model.addAttribute("logId", logId);
		model.addAttribute("log", log);
		// A null startLine becomes Optional.empty(); startLine=100 becomes Optional.of(100).
		model.addAttribute("logContent", mirrorLoggerService.getLogContent(log, startLine == null ? Optional.empty() : Optional.of(startLine)));

		final File dryRunResultFile = dryRunResultFileLocator.getFile(log);
		// Only existence is checked here; the file itself is streamed later by
		// downloadDryRunResult.
		model.addAttribute("dryRunResultFileExists", dryRunResultFile.exists());

		return SYNCHRONIZATION_LOG;
	}

	@RequestMapping("{logId}/log/downloadDryRun")
	public void downloadDryRunResult(@PathVariable Long syncId, @PathVariable Long logId, HttpServletResponse response) {
		// Ownership is verified before any file is located or written to the response.
		ActivityLogEntity activityLogEntity = assertActivityLogExists(syncId, logId);

		final DownloadableLogContent downloadableLogContent = dryRunResultFileLocator.getDownloadableLogContent(activityLogEntity);
		downloadFile(downloadableLogContent, response);
	}

	@RequestMapping("{logId}/log/downloadLogs")
	public void downloadLogs(@PathVariable Long syncId, @PathVariable Long logId, HttpServletResponse response) {
		ActivityLogEntity activityLogEntity = assertActivityLogExists(syncId, logId);
		// Example: syncId 7 and logId 15 give logs-sync_7-log_15.zip; headers are set before the
		// output stream is opened.
		response.setHeader("Content-Disposition",
			String.format("attachment; filename=\"logs-sync_%s-log_%s.zip\"", syncId, logId));
		response.setHeader("Content-type", "application/zip");
		response.setHeader("Cache-Control", "no-cache");
		// Resources close in reverse order, so the ZIP stream is finished before the servlet
		// stream is closed.
		try (ServletOutputStream servletOutputStream = response.getOutputStream();
			 ZipOutputStream zipOutputStream = new ZipOutputStream(servletOutputStream)) {
			final DownloadableLogContent downloadableLogContent = mirrorLoggerService.getDownloadableLogContent(activityLogEntity);
			// The synchronization log is added only when its content is available
			try (InputStream logInputStream = downloadableLogContent.getInputStream()) {
				// When no log content is available the archive still gets the activity entry
				// below, so it is never empty.
				if (logInputStream != null) {
					zipOutputStream.putNextEntry(new ZipEntry(downloadableLogContent.getLogName() + ".log"));
					IOUtils.copy(logInputStream, zipOutputStream);
				}
			}
			// Add activity info as activity-page.log file into ZIP
			zipOutputStream.putNextEntry(new ZipEntry(String.format("activity-page-%s.log", logId)));
			// activityAsText catches its own exceptions, so this entry always has text; the bytes
			// use the platform default charset.
			IOUtils.copy(new ByteArrayInputStream(activityAsText(logId).getBytes()), zipOutputStream);
		} catch (Exception e) {
			// Failures are only logged, not rethrown; whatever was already written to the response
			// stays there.
			logger.warn("[logId={}] Failed to create ZIP file with logs.", activityLogEntity.getEntityId(), e);
		}
	}

	/**
	 * Content from this method will be downloaded as activity-page.log file to ZIP file.
	 */
	private String activityAsText(@PathVariable Long logId) {
		// Reloads the log by id rather than reusing the entity already loaded by the caller.
		try {
			ActivityLogEntity activityLog = activityLogService.getActivityLog(logId);
			String activityJson = activityJsonAccess.loadState(activityLog);

			// Null or empty state means no stored activity, so a fixed notice is returned instead
			// of parsing.
			if (activityJson == null || "".equals(activityJson)) {
				// no activity for very old SM versions
				return "This synchronization was executed before LordeTia 4.6.0. Therefore, activity page is not available.";
			}
			// Translations are built from the same JSON that is then parsed into an Activity; both
			// feed the text converter.
			ActivityTranslationsGenerator.Translations translations = translationsGenerator.fromActivityJsonToTranslationsObject(activityJson,
				activityLog);
			Activity activity = Activity.fromJson(activityJson);
			return new ActivityAsText(activity, translations).convert();
		} catch (Exception e) {
			// Any failure is returned as text with the stack trace, so the ZIP entry carries the
			// error instead of aborting the download.
			return "Failed to create activity-page.log: " + ExceptionUtils.getStackTrace(e);
		}
	}

	@RequestMapping("{logId}/log/download")
	public void downloadLog(@PathVariable Long syncId, @PathVariable Long logId, HttpServletResponse response) {

		// Validates ownership, then streams the synchronization log itself as a single .log file.
		ActivityLogEntity activityLog = assertActivityLogExists(syncId, logId);
		final DownloadableLogContent downloadableLogContent = mirrorLoggerService.getDownloadableLogContent(activityLog);
		downloadFile(downloadableLogContent, response);
	}

	private void downloadFile(DownloadableLogContent downloadableLogContent, HttpServletResponse response) {
		InputStream is = downloadableLogContent.getInputStream();
		// Checked before any header is set, so a missing file produces an error rather than an
		// empty attachment.
		if (is == null) {
			throw new LordeTiaException(ResolvableMessageContext.of("error.synchronization.activityLog.file.not.exist"));
		}

		response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadableLogContent.getLogName() + ".log\"");
		response.setHeader("Content-type", "text/plain");
		// Content-length is sent only when the size is known; otherwise the response length is
		// left unset.
		if (downloadableLogContent.getSize() != null) {
			response.setHeader("Content-length", downloadableLogContent.getSize().toString());
		}
		int read;
		// Copies in 2048-byte chunks, writing only the count actually read on each pass.
		byte[] bytes = new byte[2048];
		// Listing is in the resource list closes the input stream as well as the output stream.
		try (is; OutputStream os = response.getOutputStream()) {

			//write bytes read from the input stream into the output stream
			while ((read = is.read(bytes)) != -1) {
				os.write(bytes, 0, read);
			}
			os.flush();
			os.close();
		} catch (IOException e) {
			// A read or write failure is reported with the same file-not-exist error as a missing
			// stream.
			throw new LordeTiaException(ResolvableMessageContext.of("error.synchronization.activityLog.file.not.exist"));
		}
	}

	/**
	 * Shared by the download endpoints; applies the same ownership checks as showLog and returns
	 * the loaded log for reuse.
	 */
	private ActivityLogEntity assertActivityLogExists(Long syncId, Long logId) {
		ActivityLogEntity log = activityLogService.getActivityLog(logId);
		if (log == null || log.getSynchronization() == null || !log.getSynchronization().getEntityId().equals(syncId)) {
			throw new LordeTiaException(ResolvableMessageContext.of("error.synchronization.activityLog.not.exist"));
		}
		return log;
	}
}

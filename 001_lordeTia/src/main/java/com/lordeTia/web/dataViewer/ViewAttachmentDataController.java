/*
 * Serves a paged list of attachment records for one synchronization's mirror table, and streams
 * single attachment files for download. showPage loads the synchronization and checks data-tab
 * visibility for its mirror database. It then builds a filter from the request, reads a fixed set
 * of columns from the mirror database, and adds each row's stored file size from target storage.
 * Finally it turns the rows into display DTOs that link to the related table entry and to the
 * download endpoint. filterData and refresh return a URL or a redirect that leads back to
 * showPage, while download finds one attachment by sys_id and copies its file into the response.
 */
package com.lordeTia.web.dataViewer;

import com.aspectworks.awf.page.LazyLoadedPage;
import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PaginationList;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.dataviewer.DataViewerConfig;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntities;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;
import com.lordeTia.domain.synchronization.MirrorTableEntities;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.attachment.AttachmentLoader;
import com.lordeTia.service.mirror.db.RelatedSnowObjectHelper;
import com.lordeTia.service.mirror.storage.TargetStorageFactory;
import com.lordeTia.service.mirror.tasks.initializing.AttachmentNamingInitializer;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.AbstractCustomizableFilterController;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.breadcrumbs.BreadcrumbViewModel;
import com.lordeTia.web.breadcrumbs.UrlBreadcrumbProvider;
import com.lordeTia.web.synchronization.dataView.DataViewVisibility;
import com.lordeTia.web.synchronization.dataView.ViewMirrorDataDto;
import com.lordeTia.web.synchronization.form.SynchronizationsFilterForm;
import com.lordeTia.web.synchronization.form.ViewMirrorDataForm;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.unit.DataSize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The url and keyArgs placeholders match the model attributes dataViewerType and viewListTitle,
 * which showPage sets to "attachment" and to the mirror table name.
 */
@Controller
@Breadcrumb(url = "/dataViewer/{dataViewerType}/{syncId}", key = "breadcrumb.dataViewer.attachment.list",
        keyArgs = "{viewListTitle}", parent = com.lordeTia.web.dataViewer.DataViewerListController.class)
public class ViewAttachmentDataController extends AbstractCustomizableFilterController {

    public static final String VIEW_MIRROR_DATA_NAME = "viewAttachmentData";
    /**
     * filterData, refresh and getDownloadUrl fill the {syncId} placeholder by plain string
     * replacement, so renaming it means changing those calls as well.
     */
    public static final String URL = "/dataViewer/attachment/{syncId}";

    @Autowired
    private SynchronizationService synchronizationService;
    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private DataViewVisibility dataViewVisibility;
    @Autowired
    private BaseUrlProvider baseUrlProvider;
    @Autowired
    private UrlBreadcrumbProvider breadcrumbProvider;
    @Autowired
    private MessageSourceAccessor messageSourceAccessor;
    @Autowired
    private RelatedSnowObjectHelper relatedSnowObjectHelper;
    @Autowired
    private HistoryStack historyStack;
    @Autowired
    private TargetStorageFactory targetStorageFactory;
    @Autowired
    private AttachmentNamingInitializer attachmentNamingInitializer;
    @Autowired
    private AttachmentLoader attachmentLoader;
    @Autowired
    private DataViewerConfig dataViewerConfig;

    @GetMapping(URL)
    public String showPage(@PathVariable Long syncId, @ModelAttribute LordeTiaFilter filter, ModelMap model,
            @RequestParam(required = false, value = "filter") String encodedFilterConditions,
            @ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
            @ModelAttribute("viewAttachmentDataForm") ViewMirrorDataForm form,
            HttpServletRequest request) {
        // This runs before the synchronization is loaded or the visibility check is made.
        historyStack.addCurrentPageAsRoot(request);
        var sync = synchronizationService.findSynchronizationWithDetails(syncId);
        // Here a hidden data tab raises an exception, while download answers the same case with a
        // 403 status.
        if (!dataViewVisibility.visible(sync.getMirrorDbId())) {
            throw new LordeTiaException("Forbidden - access to the Data tab is forbidden.");
        }

        // The selector defaults to the synchronization being viewed only when the submitted form
        // carried no selection.
        if (form.getSelectedSyncId() == null) {
            form.setSelectedSyncId(sync.getEntityId());
        }
        model.addAttribute("syncId", syncId);
        model.addAttribute("synchronization", sync);
        // initFilter runs before the filter's ordering and page info are read below.
        initFilter(filter);

        var syncFilter = new SynchronizationsFilter(sync);
        var synchronizationsFilterForm = new SynchronizationsFilterForm();
        synchronizationsFilterForm.setOrderBy(filter.getOrderBy());
        synchronizationsFilterForm.setAscending(filter.getAscending());
        // The ordering, the page number and the conditions from the "filter" query parameter are
        // copied into the synchronization filter that drives both the query and the ordering of
        // the page.
        initSyncFilter(syncFilter, synchronizationsFilterForm, filter.getPageInfo().getPageNumber(), encodedFilterConditions);

        breadcrumbProvider.generateBreadcrumb(breadcrumbModel, syncFilter, URL, model);

        // A header suffix is added only for a rotation group that has more than one mirror table.
        // The name comes from the schedule current now, else from the latest schedule, else from
        // the first mirror table; for example, with no current or latest schedule the first
        // table's name is shown.
        if (sync.getRotationGroup() != null && sync.getMirrorTables().size() > 1) {
            TableRotationScheduleEntities scheduleEntities = new TableRotationScheduleEntities(sync.getRotationGroup().getSchedules());
            TableRotationScheduleEntity current = scheduleEntities.findCurrent(new Date());
            if (current == null) {
                current = scheduleEntities.findLatest();
            }
            String mirrorTableName;
            if (current != null) {
                mirrorTableName = new MirrorTableEntities(sync.getMirrorTables())
                        .findByScheduleSysId(current.getSysId()).getName();
            } else {
                mirrorTableName = sync.getMirrorTables().getFirst().getName();
            }
            model.addAttribute("syncHeaderSuffix", " - " + mirrorTableName);
        }

        // Only these six columns are read, and Conditions.empty() leaves the synchronization
        // filter as the only restriction on the rows.
        List<String> columnsToShow = new ArrayList<>(List.of("sys_id"));
        columnsToShow.addAll(List.of(
                "object_name",
                "file_name",
                "sys_updated_on",
                "sys_created_on",
                "table_sys_id"
        ));
        var mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId()).getMirrorDatabaseService();
        var items = mirrorDatabaseService.getTableData(sync.getMirrorTableName(), syncFilter, columnsToShow, Conditions.empty());
        var targetStorage = targetStorageFactory.create(sync);
        items.forEach(item -> {
            // The naming initializer is created again for every row, and its preProcess turns the
            // file name and sys_id into the stored file's name inside the object-name folder.
            var res  = attachmentNamingInitializer.init(sync);
            // A missing column becomes an empty string before sanitizing, so a null value gives an
            // empty path part instead of a failure.
            String objectName = FileSystemUtils.sanitizeFilename(Objects.requireNonNullElse((String) item.get("object_name"), ""));
            String fileName = FileSystemUtils.sanitizeFilename(Objects.requireNonNullElse((String) item.get("file_name"), ""));
            String sysId = FileSystemUtils.sanitizeFilename(Objects.requireNonNullElse((String) item.get("sys_id"), ""));
            // The size is stored back into the row map under "size" and is read below as
            // Optional<DataSize>.
            item.put("size", targetStorage.size(Path.of(
                    objectName, res.preProcess(fileName, sysId))));
        });

        // The pattern comes from the message key common.dateTimeFormatIso, and a new formatter is
        // built for each request.
        SimpleDateFormat sdf = new SimpleDateFormat(messageSourceAccessor.getMessage("common.dateTimeFormatIso"));
        // The list carries items.getTotalItems(), so the page total comes from the query rather
        // than from the number of rows added here.
        PaginationList<List<ViewMirrorDataDto>> rows = new PaginationList(new ArrayList<List<ViewMirrorDataDto>>(), items.getTotalItems());

        items.forEach(item -> {
            List<ViewMirrorDataDto> viewMirrorDataDtoList = new ArrayList<>();
            // For each row, the lookup searches for the object of the table whose sys_id equals
            // the row's table_sys_id and maps it to its synchronization. When nothing matches, the
            // Optional is empty and the object name gets no link.
            Optional<SynchronizationEntity> maybeRelatedSync = relatedSnowObjectHelper.getRelatedSnowObjectEntity(
                    sync.getSnowObject().getName(),
                    sync.getSnowObject().getType(),
                    SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET,
                    SnowEntityDefinitionType::getMatchingSyncType,
                    Conditions.of(new Condition("sys_id", Operator.EQUALS_TO, (String) item.get("table_sys_id"))))
                    .map(snowObject -> synchronizationService.findBySnowObjectId(snowObject.getId()));
            String relatedTableEntityUrl = getRelatedTableEntityUrl(item, maybeRelatedSync);

            viewMirrorDataDtoList.add(new ViewMirrorDataDto("object_name", "Object Name", item.get("object_name"), relatedTableEntityUrl));
            // The download link uses the raw sys_id, not the sanitized one used for the size
            // lookup.
            viewMirrorDataDtoList.add(new ViewMirrorDataDto("file_name", "File Name", item.get("file_name"), getDownloadUrl(syncId, (String) item.get("sys_id"))));
            viewMirrorDataDtoList.add(new ViewMirrorDataDto("sys_updated_on", "Updated On", formatDateIfPresent(item.get("sys_updated_on"), sdf), null));
            viewMirrorDataDtoList.add(new ViewMirrorDataDto("sys_created_on", "Created On", formatDateIfPresent(item.get("sys_created_on"), sdf), null));
            // An empty size Optional is passed on as null to the size formatter.
            viewMirrorDataDtoList.add(new ViewMirrorDataDto("size", "Size",

                    FileSystemUtils.getHumanReadableFileSize(((Optional<DataSize>) item.get("size")).orElse(null)), null));
            rows.add(viewMirrorDataDtoList);
        });

        // The rows are wrapped with the requested page number and page size, and the
        // synchronization filter applies its ordering to the result.
        Page<List<ViewMirrorDataDto>> listPage = syncFilter.applyOrderingTo(new LazyLoadedPage<>(rows, filter.getPageInfo().getPageNumber(), filter.getPageInfo().getPageSize()));
        model.addAttribute("filterBreadcrumb", breadcrumbModel);
        model.addAttribute("tableSize", listPage.getTotalItems());
        model.addAttribute("tableData", listPage);
        model.addAttribute("dataTabEnabled", dataViewVisibility.visible(sync.getMirrorDbId()));
        model.addAttribute("mirrorDbDataTimeZone", getDataTimezone());
        model.addAttribute("showAvailableSyncs", dataViewerConfig.showAvailableSyncs());
        // The list of available synchronizations is queried only when the config enables showing
        // it, and is an empty list otherwise.
        model.addAttribute("availableSyncs", dataViewerConfig.showAvailableSyncs()
                ? synchronizationService.findIdAndNameByTypesWithNonEmptyMirrorDbId(SnowEntityDefinitionType.TABLE_VIEW_AND_ARCHIVE_SET)
                : List.of());
        model.addAttribute("type", sync.getSnowObject().getType().getCode());
        model.addAttribute("dataViewerType", "attachment");
        model.addAttribute("dataViewerListTitle", "Attachments");
        model.addAttribute("viewListTitle", sync.getMirrorTableName());
        return VIEW_MIRROR_DATA_NAME;
    }

    /**
     * The caller gets back a URL string rather than filtered data. For example, syncId 7 gives the
     * base URL followed by "/dataViewer/attachment/7" and the suffix that prepareJsonUrl builds
     * from the conditions.
     */
    @PostMapping(value = URL, params = "action=filter", produces = "application/json")
    public @ResponseBody
    String filterData(@PathVariable Long syncId, @RequestParam(required = false, value = "filter")
    String filterConditions) {
        var baseUrl = baseUrlProvider.getValue() + URL + prepareJsonUrl(filterConditions, null);
        return baseUrl.replace("{syncId}", String.valueOf(syncId));
    }

    @PostMapping(value = URL, params = "action=updateForm")
    public String refresh(@ModelAttribute("viewAttachmentDataForm") ViewMirrorDataForm form) {
        // A null selection makes String.valueOf return "null", so the redirect goes to
        // "/dataViewer/attachment/null".
        return "redirect:" + URL.replace("{syncId}", String.valueOf(form.getSelectedSyncId()));
    }

    @GetMapping("/dataViewer/attachment/{syncId}/download/{id}")
    public void download(@PathVariable Long syncId, @PathVariable String id,
                                           HttpServletResponse response) throws IOException {
        try {
            // Each status set below must come before any body is written, since the copy commits
            // the response.
            var sync = synchronizationService.findSynchronizationWithDetails(syncId);

            if (sync == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            if (!dataViewVisibility.visible(sync.getMirrorDbId())) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            var mirrorDatabaseWrapperMetadata = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId());
            var mirrorDatabaseService = mirrorDatabaseWrapperMetadata.getMirrorDatabaseService();
            // Attachments are matched on the sys_id column, and only the first match is used when
            // several rows share the id.
            var attachments = mirrorDatabaseService.getAttachments(sync.getMirrorTableName(), "sys_id", id);
            if (attachments.isEmpty()) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            var attachmentDto = attachments.getFirst();
            var attachmentName = attachmentLoader.resolveAttachmentName(sync, attachmentDto);
            // loadFile hands the callback the file's path and content type. The headers are set
            // before the bytes are copied because writing to the output stream can commit the
            // response. The Content-Disposition header wraps the resolved name in quotes.
            attachmentLoader.loadFile(sync, attachmentDto, attachmentName, fileInfo -> {
                response.setContentType(fileInfo.contentType());
                response.setHeader("Content-Disposition", "attachment; filename=\"" + attachmentName + "\"");
                try (InputStream fis = new FileInputStream(fileInfo.path().toFile())) {
                    IOUtils.copy(fis, response.getOutputStream());
                }catch (IOException ioException) {
                    throw new LordeTiaException("Failed to read file: " + attachmentName, ioException);
                }
            });
        } catch (Exception e) {
            // Every failure, including a LordeTiaException thrown while streaming, ends as 500.
            // Once the copy has started and the response is committed, the servlet container no
            // longer changes the status, so a client may get a partial body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected String[] getDefaultOrderColumn() {
        // An empty array means there is no default ordering column.
        return new String[0];
    }

    @Override
    protected String getPageSizeProperty() {
        // This is the property key that sets the page size for this list.
        return "lordeTia.viewData.pageSize";
    }

    /**
     * A null value stays null, so the cell is empty. DateFormat.format(Object) accepts only a Date
     * or a Number and throws IllegalArgumentException for any other type.
     */
    private String formatDateIfPresent(Object maybeDate, SimpleDateFormat sdf) {
        if (maybeDate == null) {
            return null;
        }
        return sdf.format(maybeDate);
    }

    /**
     * When the storeDateTimeWithLocalTimezone property is true the view reports UTC, and otherwise
     * it reports the configured lordeTia.mirrorTable.timeZone value.
     */
    private String getDataTimezone() {
        Boolean storeDateTimeWithLocalTimezone = propertiesAccessor.getProperty("lordeTia.mirrorTable.storeDateTimeWithLocalTimezone", Boolean.class);
        if (Boolean.TRUE.equals(storeDateTimeWithLocalTimezone)) {
            return "UTC";
        }
        return propertiesAccessor.getProperty("lordeTia.mirrorTable.timeZone");
    }

    /**
     * The link points at the related synchronization's table viewer. For example, entity id 12 and
     * table_sys_id "abc" give the base URL followed by "/dataViewer/table/12/abc".
     */
    private String getRelatedTableEntityUrl(Map<String, Object> item, Optional<SynchronizationEntity> maybeRelatedSync) {
        if (maybeRelatedSync.isEmpty()) {
            return null;
        }
        var relatedSync = maybeRelatedSync.get();
        String tableSysId = (String) item.get("table_sys_id");
        return getRelatedTableEntryUrl(relatedSync.getEntityId(), tableSysId);
    }

    private String getRelatedTableEntryUrl(Long relatedSyncId, String tableSysId) {
        return baseUrlProvider.getValue() + "/dataViewer/table/" + relatedSyncId + "/" + tableSysId;
    }

    /**
     * The result matches the download mapping. For example, syncId 5 and sysId "x1" give the base
     * URL followed by "/dataViewer/attachment/5/download/x1".
     */
    private String getDownloadUrl(Long syncId, String sysId) {
        return baseUrlProvider.getValue() + URL
                .replace("{syncId}", String.valueOf(syncId))+"/download/"+sysId;
    }
}

/*
 * Serves the data viewer list page, which lists synchronizations split into a table kind and an
 * attachment kind by the last path segment. A GET builds a synchronization filter from the form,
 * page number and filter string, then wraps the user's conditions in an AND group with a type
 * condition and a mirror database condition. It then loads one page of synchronizations, the total
 * count, and their activity logs. Each row gets its dates, counts and sizes from those logs, from
 * table sizes fetched per mirror database, or from target storage. The rows and column visibility
 * flags go into the model. The filter POST renders nothing; it returns, as the JSON body, the list
 * URL with a suffix built from the submitted filter.
 */
package com.lordeTia.web.dataViewer;

import com.aspectworks.awf.messages.Message;
import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.page.LazyLoadedPage;
import com.aspectworks.awf.page.PaginationList;
import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationFilterHelper;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.dataviewer.DataViewerConfig;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.SynchronizationViewDto;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dto.TableNameAndSize;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.SnowObjectService;
import com.lordeTia.service.mirror.storage.TargetStorage;
import com.lordeTia.service.mirror.storage.TargetStorageFactory;
import com.lordeTia.service.synchronization.SynchronizationViewService;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.collections.ListUtils;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.AbstractCustomizableFilterController;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.breadcrumbs.BreadcrumbViewModel;
import com.lordeTia.web.breadcrumbs.UrlBreadcrumbProvider;
import com.lordeTia.web.dataViewer.dto.DataViewerListRowDto;
import com.lordeTia.web.dataViewer.dto.DataViewerListType;
import com.lordeTia.web.settings.form.YesNoEnum;
import com.lordeTia.web.synchronization.form.ListSynchronizationsForm;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The breadcrumb label argument is named like the dataViewerListTitle model attribute that
 * preparePage sets.
 */
@Controller
@Breadcrumb(url = "/dataViewer/{dataViewerType}", key = "breadcrumb.dataViewer.list", keyArgs = "{dataViewerListTitle}")
public class DataViewerListController extends AbstractCustomizableFilterController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String DATA_VIEWER_LIST_VIEW_NAME = "listDataViewer";
    /**
     * Key of the page size setting, handed to the superclass through getPageSizeProperty.
     */
    public static final String PAGE_SIZE_PROPERTY = "lordeTia.viewData.pageSize";
    public static final String URL = "/dataViewer";

    /**
     * Sort column and direction returned by getDefaultOrderColumn and getDefaultOrderAscending,
     * each as a one-element array.
     */
    private static final String DEFAULT_ORDER_COLUMN = "name";
    private static final boolean DEFAULT_ORDER_IS_ASCENDING = true;

    @Autowired
    private SynchronizationViewService synchronizationViewService;

    @Autowired
    private UrlBreadcrumbProvider breadcrumbProvider;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private SnowObjectService snowObjectService;

    @Autowired
    private LocalizationHelper localizationHelper;

    @Autowired
    private ActivityLogService activityLogService;

    @Autowired
    private DataViewerConfig dataViewerConfig;

    @Autowired
    private TargetStorageFactory targetStorageFactory;

    @Override
    protected String getPageSizeProperty() {
        return PAGE_SIZE_PROPERTY;
    }

    @Override
    protected String[] getDefaultOrderColumn() {
        return new String[] { DEFAULT_ORDER_COLUMN };
    }

    @Override
    protected Boolean[] getDefaultOrderAscending() {
        return new Boolean[] { DEFAULT_ORDER_IS_ASCENDING };
    }

    @GetMapping(URL)
    public String redirectToDefaultPage() {
        // A bare /dataViewer request always lands on the table list.
        return "redirect:" + URL + "/table";
    }

    @GetMapping(URL + "/{dataViewerType}")
    public String showPage(HttpServletRequest request,
                           @ModelAttribute LordeTiaFilter snFilter,
                           ModelMap model,
                           @ModelAttribute("listDataForm") ListSynchronizationsForm form,
                           @RequestParam(value = "pageInfo.pageNumber", required = false) Integer pageNumber,
                           @RequestParam(value = "filter", required = false) String filterConditions,
                           @ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
                           @PathVariable String dataViewerType) {
        // The raw query string is passed on so the view can reuse it.
        preparePage(model, form, pageNumber, breadcrumbModel, request.getQueryString(), filterConditions, dataViewerType);
        return DATA_VIEWER_LIST_VIEW_NAME;
    }

    /**
     * Only POSTs carrying action=filter reach this method; other POSTs to the same path do not
     * match it.
     */
    @PostMapping(value = URL + "/{dataViewerType}", params = "action=filter",  produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public String filterSync(
            @ModelAttribute LordeTiaFilter snFilter,
            @ModelAttribute("listDataForm") ListSynchronizationsForm form,
            @RequestParam(value = "pageInfo.pageNumber", required = false) Integer pageNumber,
            @ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
            @RequestParam(value = "filter", required = false) String filterConditions,
            @PathVariable String dataViewerType
    ) {
        // For example, with type "table" the result is the base URL, then "/dataViewer/table",
        // then whatever prepareJsonUrl builds from the conditions and filter.
        return baseUrlProvider.getValue() + URL + "/" + dataViewerType +
                prepareJsonUrl(filterConditions, snFilter);
    }

    private void preparePage(ModelMap model,
                             ListSynchronizationsForm form,
                             Integer pageNumber,
                             BreadcrumbViewModel breadcrumbModel,
                             String queryString,
                             String filterConditions,
                             String type) {
        SynchronizationsFilter filter = new SynchronizationsFilter();
        // On any message the model gets no table data, yet showPage still returns the list view
        // name.
        List<Message> messages = initSyncFilter(filter, form, pageNumber, filterConditions);
        if (messages != null && !messages.isEmpty()) {
            MessageContextHolder.getMessageContext().addAllMessages(messages);
            return;
        }

        // This runs before filterSyncTypeAndMirrorDb replaces the filter's conditions, so at this
        // point the filter holds only the conditions taken from the request.
        breadcrumbProvider.generateBreadcrumb(breadcrumbModel, filter, URL, model);

        DataViewerListType dataViewerListType = DataViewerListType.fromUrlParam(type);
        filterSyncTypeAndMirrorDb(dataViewerListType, filter);

        // The list and the count use the same filter, so the pager's total matches the conditions
        // of the listed rows.
        List<SynchronizationViewDto> syncs = synchronizationViewService.findListByFilter(filter);
        Long totalSyncCount = synchronizationViewService.countByFilter(filter);

        // The logs for every listed synchronization are fetched in one call, not per row.
        List<ActivityLogEntity> activityLogEntityList = activityLogService.getLastSuccessfulOrWarningLogsForSynchronizations(getSyncIds(syncs));
        List<DataViewerListRowDto> rows = prepareRowsToDisplay(dataViewerListType, syncs, activityLogEntityList);
        // The page is built from the loaded rows plus the separate total, then ordered by the
        // filter's sort settings.
        LazyLoadedPage<DataViewerListRowDto> listPage = filter.applyOrderingTo(new LazyLoadedPage<>(new PaginationList<>(rows, totalSyncCount.intValue()),
                filter.getPageInfo().getPageNumber(),
                filter.getPageInfo().getPageSize()));

        model.addAttribute("dataViewerType", type);
        model.addAttribute("tableSize", listPage.getTotalItems());
        model.addAttribute("tableData", listPage);
        model.addAttribute("filterBreadcrumb", breadcrumbModel);
        model.addAttribute("queryString", queryString);
        model.addAttribute("filter", filterConditions);
        model.addAttribute("dataViewerListTitle", dataViewerListType.getDisplayName());
        model.addAttribute("showNewestEntryColumn", dataViewerConfig.showNewestEntryColumn());
        // Attachment lists use their own settings for the count and size columns; every other list
        // type uses the table settings.
        model.addAttribute("showTotalCountColumn",
                dataViewerListType == DataViewerListType.ATTACHMENT ?
                        dataViewerConfig.showTotalCountColumnAttachments() :
                        dataViewerConfig.showTotalCountColumn()
        );
        model.addAttribute("showTableSizeColumn",
                dataViewerListType == DataViewerListType.ATTACHMENT ?
                        dataViewerConfig.showFolderSizeColumn() :
                        dataViewerConfig.showTableSizeColumn()
        );
    }

    /**
     * Narrows the filter to one kind of synchronization. For example, user conditions C on an
     * attachment list become AND(type in the attachment set, mirror database condition, C); with
     * no user conditions the group holds only the first two items.
     */
    private void filterSyncTypeAndMirrorDb(DataViewerListType dataViewerListType, SynchronizationsFilter filter) {
        // Any list type other than a table one loads the attachment set.
        var typesToLoad = dataViewerListType.isTable() ?
                SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET :
                SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET;

        List<Condition> wrappingAndGroupItems = new ArrayList<>();
        wrappingAndGroupItems.add(SynchronizationFilterHelper.createTypeConditionItem(typesToLoad));
        wrappingAndGroupItems.add(SynchronizationFilterHelper.createNonEmptyMirrorDbConditionItem());
        // The user's conditions are nested as one item, so their own operators stay intact inside
        // the outer AND.
        if (filter.getFilterConditions() != null) {
            wrappingAndGroupItems.add(filter.getFilterConditions());
        }

        filter.setFilterConditions(new ConditionGroup(wrappingAndGroupItems, ConditionGroup.ConditionGroupOperator.AND));
    }

    /**
     * Ids come out in the same order as the synchronizations.
     */
    private List<Long> getSyncIds(List<SynchronizationViewDto> syncs) {
        return syncs.stream()
                .map(SynchronizationViewDto::getEntityId)
                .toList();
    }

    private List<DataViewerListRowDto> prepareRowsToDisplay(DataViewerListType dataViewerListType,
                                                            List<SynchronizationViewDto> syncs,
                                                            List<ActivityLogEntity> activityLogEntityList) {
        Map<Long, List<ActivityLogEntity>> activityLogsBySyncId = groupActivityLogsBySyncId(activityLogEntityList);
        // Mirror table sizes are queried only when the size column is enabled and the list is a
        // table list. Otherwise the map is empty, so setSize falls back to storage or "N/A".
        Map<MirrorTable, TableNameAndSize> sizeByTable = dataViewerConfig.showTableSizeColumn() && dataViewerListType.isTable() ?
                getTableSizes(syncs) : Map.of();

        List<DataViewerListRowDto> rows = new ArrayList<>();
        syncs.forEach(sync -> {
            DataViewerListRowDto row = new DataViewerListRowDto();
            row.setSync(sync);

            // This is null when no log was returned for the synchronization.
            List<ActivityLogEntity> logs = activityLogsBySyncId.get(sync.getEntityId());
            // A storage object exists only for attachment types and is shared by the count and
            // size steps of this row.
            TargetStorage storage = getTargetStorage(sync);

            setLastSuccessfulRun(row, logs);
            setNewestEntry(row, logs);
            setTotalCount(row, sync, logs, storage, dataViewerListType);
            setSize(row, sync, sizeByTable, storage, dataViewerListType);
            setDisplayValueFlag(row, sync);
            setRelatedReplicationFlag(row, sync);

            rows.add(row);
        });
        return rows;
    }

    private Map<Long, List<ActivityLogEntity>> groupActivityLogsBySyncId(List<ActivityLogEntity> activityLogs) {
        // groupingBy keeps encounter order within each list, so the "first" log that the setters
        // pick follows the order in which the service returned the logs.
        return activityLogs.stream()
                .collect(Collectors.groupingBy(log -> log.getSynchronization().getEntityId()));
    }

    /**
     * Makes one size query per mirror database instead of one per synchronization. For example,
     * syncs (db1, t1), (db1, t1) and (db2, t2) give two calls: db1 with [t1] and db2 with [t2].
     */
    private Map<MirrorTable, TableNameAndSize> getTableSizes(List<SynchronizationViewDto> syncs) {
        Map<MirrorTable, TableNameAndSize> sizeByTable = new HashMap<>();
        // groupingBy throws on a null key, so every synchronization passed here needs a mirror
        // database id.
        Map<Long, List<SynchronizationViewDto>> syncsByDatabase = syncs.stream()
                .collect(Collectors.groupingBy(SynchronizationViewDto::getMirrorDbId));
        syncsByDatabase.forEach((mirrorDbId, mirrorDbSyncs) -> {
            MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDatabaseService();
            // distinct keeps a table shared by several synchronizations from being asked for
            // twice.
            List<String> tableNames = mirrorDbSyncs.stream()
                    .map(SynchronizationViewDto::getMirrorTableName)
                    .distinct()
                    .toList();
            // Entries are keyed by the name returned with each size, so setSize finds a row only
            // when that name equals the synchronization's mirror table name. Null results are
            // skipped.
            mirrorDatabaseService.getTableSizes(tableNames).stream()
                    .filter(Objects::nonNull)
                    .forEach(size -> sizeByTable.put(new MirrorTable(mirrorDbId, size.name()), size));
        });
        return sizeByTable;
    }

    /**
     * Returns null for non-attachment types; setTotalCount and setSize check for that.
     */
    private TargetStorage getTargetStorage(SynchronizationViewDto sync) {
        return SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(sync.getSnowObject().getType()) ?
                targetStorageFactory.create(sync) :
                null;
    }

    private void setLastSuccessfulRun(DataViewerListRowDto row, List<ActivityLogEntity> logs) {
        // The end date is converted to UTC before formatting. With no log that has an end date,
        // the field stays unset.
        ListUtils.first(logs, log -> log.getEndDate() != null).ifPresent(log -> {
            LocalDateTime ldt = LocalDateTime.ofInstant(log.getEndDate().toInstant(), ZoneId.of("UTC"));
            row.setLastSuccessfulRun(localizationHelper.formatLocalDateTimeIso(ldt));
        });
    }

    private void setTotalCount(
            DataViewerListRowDto row,
            SynchronizationViewDto sync,
            List<ActivityLogEntity> logs,
            TargetStorage storage,
            DataViewerListType dataViewerListType
    ) {
        // && binds tighter than ||, so this reads as (TABLE and the table count column is off) or
        // (ATTACHMENT and the attachment count column is off).
        if (
                dataViewerListType == DataViewerListType.TABLE && !dataViewerConfig.showTotalCountColumn() ||
                        dataViewerListType == DataViewerListType.ATTACHMENT && !dataViewerConfig.showTotalCountColumnAttachments()
        ) {
            return;
        }

        // The branch follows the object type of the synchronization itself, not the list type.
        // Table types take the mirror count from the first log that has one.
        if (SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET.contains(sync.getSnowObject().getType())) {
            ListUtils.first(logs, log -> log.getMirrorDbCount() != null)
                    .map(ActivityLogEntity::getMirrorDbCount)
                    .ifPresent(row::setTotal);
        } else if (storage != null) {
            // A failure while counting files is only logged, and the total stays unset, so one bad
            // storage does not break the page.
            try {
                storage.countFiles().ifPresent(row::setTotal);
            } catch (Exception e) {
                logger.info("Failed to count files in Data Viewer.", e);
            }
        }
    }

    private void setNewestEntry(DataViewerListRowDto row, List<ActivityLogEntity> logs) {
        // Nothing is set when the column is hidden or no log carries a newest entry date.
        if (dataViewerConfig.showNewestEntryColumn()) {
            ListUtils.first(logs, log -> log.getNewestEntryDate() != null)
                    .map(ActivityLogEntity::getNewestEntryDate)
                    .map(this::formatDateToIso)
                    .ifPresent(row::setNewestEntry);
        }
    }

    private void setSize(
            DataViewerListRowDto row,
            SynchronizationViewDto sync,
            Map<MirrorTable, TableNameAndSize> sizeByTable,
            TargetStorage storage,
            DataViewerListType dataViewerListType
    ) {
        // Uses the same precedence as setTotalCount, with the table size and folder size settings.
        if (
                dataViewerListType == DataViewerListType.TABLE && !dataViewerConfig.showTableSizeColumn() ||
                        dataViewerListType == DataViewerListType.ATTACHMENT && !dataViewerConfig.showFolderSizeColumn()
        ) {
            return;
        }

        // The key must equal the one built in getTableSizes, meaning the same database id and
        // exact table name.
        TableNameAndSize size = sizeByTable.get(new MirrorTable(sync.getMirrorDbId(), sync.getMirrorTableName()));
        if (size != null) {
            row.setSize(FileSystemUtils.getHumanReadableFileSize(size.size()));
        } else if (storage != null) {
            try {
                // An empty Optional from storage leaves the size unset, whereas an exception shows
                // "N/A".
                storage.size()
                        .map(FileSystemUtils::getHumanReadableFileSize)
                        .ifPresent(row::setSize);
            } catch (Exception ignored) {
                row.setSize("N/A");
            }
        } else {
            // This covers table rows missing from the size map and any row without storage.
            row.setSize("N/A");
        }
    }

    private void setDisplayValueFlag(DataViewerListRowDto row, SynchronizationViewDto sync) {
        // BOTH.equals is used, so a null reference field type counts as no display value.
        boolean displayValue = ReferenceFieldType.BOTH.equals(sync.getReferenceFieldType()) ||
                ReferenceFieldType.DISPLAY_VALUES.equals(sync.getReferenceFieldType());
        row.setDisplayValues(toYesNoWithDisplayValue(displayValue));
    }

    private void setRelatedReplicationFlag(DataViewerListRowDto row, SynchronizationViewDto sync) {
        // Runs one lookup per row. Every object sharing this synchronization's object name is
        // checked, so each flag says whether a replication of that kind exists under the same
        // name.
        List<SnowObjectEntity> snowObjects = snowObjectService.findByName(sync.getSnowObject().getName());
        boolean hasAttachments = snowObjects.stream().anyMatch(o -> SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(o.getType()));
        boolean hasTable = snowObjects.stream().anyMatch(o -> SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET.contains(o.getType()));
        row.setAttachments(toYesNoWithDisplayValue(hasAttachments));
        row.setTable(toYesNoWithDisplayValue(hasTable));
    }

    private String formatDateToIso(Date date) {
        LocalDateTime ldt = LocalDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC"));
        return localizationHelper.formatLocalDateTimeIso(ldt);
    }

    /**
     * Converts the boolean and stores the localized text of its resource key, looked up with no
     * arguments, as the display value.
     */
    public YesNoEnum toYesNoWithDisplayValue(boolean boolToConvert) {
        YesNoEnum yesNoEnum = YesNoEnum.fromBoolean(boolToConvert);
        yesNoEnum.setDisplayValue(localizationHelper.localize(yesNoEnum.getRbKey(), null));
        return yesNoEnum;
    }

    /**
     * The record's generated equals and hashCode compare both fields, so the same table name in
     * two mirror databases gives two different keys.
     */
    private record MirrorTable(Long mirrorDbId, String tableName) {
    }
}

/*
 * Serves the data viewer for one synchronization's mirror table. The GET handler checks access,
 * builds the filter and breadcrumb, and picks the shard table. It then loads one page of rows from
 * the mirror database, turns each row into label-bearing cell DTOs and fills the model. The two
 * POST handlers turn the filter text or the form's sync and shard choices into a URL or redirect
 * that leads back to the GET handler. Failures in form metadata or filter queries go through
 * DataViewerErrorHelper with fallback suppliers, so the page can still be built with default
 * columns, labels or an empty page.
 */
package com.lordeTia.web.dataViewer;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.page.LazyLoadedPage;
import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PaginationList;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationFilterHelper;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.dataviewer.DataViewerConfig;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.ShardNumbers;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormElementDto;
import com.lordeTia.dto.FormListElementDto;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.dialect.dataType.SortableColumnsService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.settings.SysFormsService;
import com.lordeTia.util.MirrorColumnUtils;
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
import jakarta.servlet.http.HttpSession;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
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
 * Spring MVC controller mapped under URL. The breadcrumb's viewListTitle argument is filled from
 * the model attribute of that name set in showPage, which holds the mirror table name.
 */
@Controller
@RequestMapping(ViewTableDataController.URL)
@Breadcrumb(
        url = "/dataViewer/{dataViewerType}/{syncId}",
        key = "breadcrumb.synchronization.data",
        keyArgs = "{viewListTitle}",
        parent = DataViewerListController.class
)
public class ViewTableDataController extends AbstractCustomizableFilterController {
    /**
     * Declared before dataViewerErrorHelper because instance field initializers run in textual
     * order, and that helper is built from this logger.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String VIEW_MIRROR_DATA_NAME = "viewMirrorData";
    /**
     * Template with a {syncId} placeholder, used both as the request mapping and, after
     * String.replace, to build redirect and filter URLs.
     */
    public static final String URL = "/dataViewer/table/{syncId}";
    /**
     * Name of the optional query parameter that selects a shard, shared by showPage, filterData,
     * refresh and shardUrlParam.
     */
    public static final String SHARD_PARAM = "shard";

    @Autowired
    private SynchronizationService synchronizationService;
    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private SortableColumnsService sortableColumnsService;

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    private DataViewVisibility dataViewVisibility;

    @Autowired
    private SysFormsService sysFormsService;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Autowired
    private UrlBreadcrumbProvider breadcrumbProvider;

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;
    @Autowired
    private HistoryStack historyStack;

    /**
     * The qualifier picks one specific MirrorColumnUtils bean by name, used for every column
     * conversion in this controller.
     */
    @Autowired
    @Qualifier("onlineOrOfflineMirrorColumnUtils")
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    private DataViewerConfig dataViewerConfig;

    @Autowired
    private DataViewerFilterHelper dataViewerFilterHelper;

    /**
     * Supplies the fallback wrappers used for the filtered data query and for the form-metadata
     * lookups.
     */
    private final DataViewerErrorHelper dataViewerErrorHelper = DataViewerErrorHelper.create(logger);

    /**
     * Renders one page of mirror rows; the order is access check, filter setup, shard and
     * breadcrumb, column selection, condition parsing, data load, row conversion, then model
     * attributes.
     */
    @GetMapping
    public String showPage(@PathVariable Long syncId,
                           @ModelAttribute LordeTiaFilter filter,
                           ModelMap model,
                           @RequestParam(required = false, value = "filter") String encodedFilterConditions,
                           @RequestParam(required = false, value = SHARD_PARAM) String shard,
                           @ModelAttribute("filterBreadcrumb") BreadcrumbViewModel breadcrumbModel,
                           @ModelAttribute("viewMirrorDataForm") ViewMirrorDataForm form,
                           HttpServletRequest request,
                           HttpSession session) {

        // Registers this request as the root of the history stack before any access check or data
        // load.
        historyStack.addCurrentPageAsRoot(request);

        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
        // The whole request fails with an exception when the Data tab is not visible for the
        // sync's mirror database, so no model attributes are added.
        if (!dataViewVisibility.visible(sync.getMirrorDbId())) {
            throw new LordeTiaException("Forbidden - access to the Data tab is forbidden.");
        }

        initFilter(filter);

        // This filter exists only for the breadcrumb; the data query uses the LordeTiaFilter bound
        // from the request.
        SynchronizationsFilter breadcrumbSyncFilter = new SynchronizationsFilter(sync);
        MirrorColumns mirrorColumns = mirrorColumnUtils.convertToMirrorColumns(sync, sync.getSnowObject().getColumns());
        // The current page number and the raw encoded conditions go into the breadcrumb filter,
        // along with a condition-entry map built from the snow object's columns.
        initSyncFilter(
                breadcrumbSyncFilter,
                new SynchronizationsFilterForm(),
                filter.getPageInfo().getPageNumber(),
                encodedFilterConditions,
                dataViewerFilterHelper.prepareConditionEntryMap(mirrorColumns, sync)
        );
        model.addAttribute("syncId", syncId);

        // The selected shard's table is queried for tables and archives; selectedShard and
        // currentShard let the view tell the chosen shard apart from the current one.
        MirrorTableEntity mirrorTable = sync.resolveMirrorTable(shard);
        String mirrorTableName = mirrorTable.getName();
        model.addAttribute("shardNumbers", sync.getMirrorTableShardNumbers());
        model.addAttribute("selectedShard", sync.shardNumberOf(mirrorTable));
        model.addAttribute("currentShard", sync.shardNumberOf(sync.findCurrentMirrorTable()));
        breadcrumbProvider.generateBreadcrumb(breadcrumbModel, breadcrumbSyncFilter, URL, model, sync);

        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId()).getMirrorDatabaseService();

        // The shown columns are the id column first, then the form-list columns, and the request
        // filter is checked against exactly these.
        MirrorColumns columnsToShow = prepareColumnsToShow(sync);
        SynchronizationFilterHelper.checkFilter(filter, columnsToShow);

        DataViewerFilterHelper.ParsedConditions parsedConditions = dataViewerFilterHelper.parseConditions(
                encodedFilterConditions,
                sync
        );

        // The empty page keeps the requested page number and size with zero items, so paging
        // renders consistently whether parsing failed or the query fell back.
        Supplier<Page<Map<String, Object>>> emptyPage = () -> new LazyLoadedPage<>(
                new PaginationList<>(List.of(), 0),
                filter.getPageInfo().getPageNumber(),
                filter.getPageInfo().getPageSize()
        );
        Page<Map<String, Object>> objects;
        // When the encoded conditions fail to parse, the errors go to the message context and the
        // mirror database is not queried at all.
        if (parsedConditions.hasErrors()) {
            MessageContextHolder.getMessageContext().addErrors(parsedConditions.errors());
            objects = emptyPage.get();
        } else {
            objects = dataViewerErrorHelper.runWithFilterErrorFallback(() -> loadObjects(
                    filter,
                    sync,
                    mirrorDatabaseService,
                    mirrorTableName,
                    columnsToShow.getColumnNames(),
                    parsedConditions.conditions()
            ), emptyPage);
        }

        Set<FormColumnLabelDto> columnLabels = loadColumnLabels(sync, columnsToShow.getColumnNames());
        // Each result map becomes one list of cell DTOs; see prepareRow for how sys_id and
        // timestamps are handled.
        List<List<ViewMirrorDataDto>> rows = objects.getItems().stream().map(item -> prepareRow(item, columnsToShow, columnLabels)).toList();
        Map<String, Boolean> columnSortable = sortableColumnsService.getColumnsSortableMap(sync);
        // map has keys in format 'column' as they are used for sorting later - we need to modify these as they can start with 'dv_'
        // we cannot modify the key so we need to remove old and add a new one with modified key
        Map<String, Boolean> updatedMap = new LinkedHashMap<>();
        // Example: a sortable key "priority" is stored as "dv_priority" when the shown columns
        // contain "dv_priority" ignoring case; otherwise "priority" is kept unchanged.
        columnSortable.forEach((key, value) -> {
            String dvKey = "dv_" + key;
            String keyToUse = columnsToShow.getColumnCaseIgnoring(dvKey) != null ? dvKey : key;
            updatedMap.put(keyToUse, value);
        });

        // Rewrites the service's map in place, so that map must be mutable or clear would throw
        // UnsupportedOperationException.
        columnSortable.clear();
        columnSortable.putAll(updatedMap);

        // Ordering is applied to the converted rows, while the total comes from the original query
        // so the paging count stays correct.
        Page<List<ViewMirrorDataDto>> listPage = filter.applyOrderingTo(new LazyLoadedPage<>(
                new PaginationList<>(rows, objects.getTotalItems()),
                filter.getPageInfo().getPageNumber(),
                filter.getPageInfo().getPageSize()
        ));

        String serviceNowTableName = sync.getSnowObject().getName();
        SnowEntityDefinitionType entityType = sync.getSnowObject().getType();
        model.addAttribute("synchronization", sync);
        model.addAttribute("filterBreadcrumb", breadcrumbModel);
        model.addAttribute("columnSortable", columnSortable);
        model.addAttribute("tableSize", listPage.getTotalItems());
        model.addAttribute("tableData", listPage);
        model.addAttribute("filterConditions", encodedFilterConditions);
        model.addAttribute("dataTabEnabled", dataViewVisibility.visible(sync.getMirrorDbId()));
        // Tells the view which zone stored date-times are in; see getDataTimezone.
        model.addAttribute("mirrorDbDataTimeZone", getDataTimezone());
        model.addAttribute("sncObjectName", serviceNowTableName);
        model.addAttribute("sncObjectType", entityType);
        model.addAttribute("showAvailableSyncs", dataViewerConfig.showAvailableSyncs());
        // The available-syncs query runs only when the config flag is on; otherwise an empty list
        // is passed.
        model.addAttribute("availableSyncs", dataViewerConfig.showAvailableSyncs()
                ? synchronizationService.findIdAndNameByTypesWithNonEmptyMirrorDbId(
                SnowEntityDefinitionType.TABLE_VIEW_AND_ARCHIVE_SET
        )
                : List.of());
        model.addAttribute("type", entityType.getCode());

        //menu
        model.addAttribute("dataViewerType", "table");
        model.addAttribute("dataViewerListTitle", "Tables");
        model.addAttribute("viewListTitle", sync.getMirrorTableName());

        return VIEW_MIRROR_DATA_NAME;
    }

    /**
     * Builds one DTO per map entry, in the map's iteration order. sys_id is skipped unless it is
     * the only entry, and only the first emitted cell carries the row's sys_id as its link.
     * Example: {sys_id "a1", number "INC1", opened Timestamp} gives two cells, number with href
     * "a1" and opened with href null and an ISO-formatted text value.
     */
    private List<ViewMirrorDataDto> prepareRow(Map<String, Object> item, MirrorColumns columnsToShow, Set<FormColumnLabelDto> columnLabels) {
        // A new formatter is made per row because SimpleDateFormat is not thread-safe, so no
        // instance is shared between requests.
        SimpleDateFormat sdf = new SimpleDateFormat(messageSourceAccessor.getMessage("common.dateTimeFormatIso"));
        List<ViewMirrorDataDto> viewMirrorDataDtoList = new ArrayList<>();
        String href = item.getOrDefault("sys_id", "").toString();
        // The flag is an AtomicBoolean because the forEach lambda needs a mutable value that is
        // effectively final.
        AtomicBoolean isFirstColumn = new AtomicBoolean(true);
        item.forEach((key, value) -> {
            if ("sys_id".equalsIgnoreCase(key) && item.size() > 1) {
                return;
            }
            String currentHref = isFirstColumn.getAndSet(false) ? href : null;
            if (value instanceof Timestamp) {
                value = sdf.format(value);
            }

            // Falls back to the result key when no shown column matches it, so label lookup still
            // has a name to try.
            String originalName = Optional.ofNullable(columnsToShow.getColumnCaseIgnoring(key))
                    .map(MirrorColumn::getOriginalName)
                    .orElse(key);

            String label = getColumnLabel(originalName, columnLabels, key);

            viewMirrorDataDtoList.add(new ViewMirrorDataDto(key, label, value, currentHref));
        });

        return viewMirrorDataDtoList;
    }

    /**
     * Returns a URL string rather than a view. It is made of the base URL, the template, the
     * prepared condition part and the shard part, and then {syncId} is substituted.
     */
    @PostMapping(params = "action=filter", produces = "application/json")
    @ResponseBody
    public String filterData(
            @PathVariable Long syncId,
            @RequestParam(required = false, value = "filter") String filterConditions,
            @RequestParam(required = false, value = SHARD_PARAM) String shard
    ) {
        String baseUrl = baseUrlProvider.getValue() + URL + prepareJsonUrl(filterConditions, null) + shardUrlParam(shard);
        return baseUrl.replace("{syncId}", String.valueOf(syncId));
    }

    /**
     * Example: on sync 5, choosing sync 7 redirects to /dataViewer/table/7 with no shard; choosing
     * nothing with valid shard "2" redirects to /dataViewer/table/5?shard=2. A shard is only
     * carried over when the sync stays the same.
     */
    @PostMapping(params = "action=updateForm")
    public String refresh(@PathVariable Long syncId, @ModelAttribute("viewMirrorDataForm") ViewMirrorDataForm form) {
        Long selectedSyncId = form.getSelectedSyncId() != null ? form.getSelectedSyncId() : syncId;
        String url = URL.replace("{syncId}", String.valueOf(selectedSyncId));
        if (selectedSyncId.equals(syncId) && ShardNumbers.isValid(form.getShard())) {
            url += "?" + SHARD_PARAM + "=" + form.getShard();
        }
        return "redirect:" + url;
    }

    /**
     * Returns "shard=N" with no leading separator, or an empty string when ShardNumbers rejects
     * the value.
     */
    private String shardUrlParam(String shard) {
        return ShardNumbers.isValid(shard) ? (SHARD_PARAM + "=" + shard) : "";
    }

    /**
     * The id column always comes first, ahead of the form-list columns.
     */
    private MirrorColumns prepareColumnsToShow(SynchronizationEntity sync) {
        MirrorColumns columnsToShow = new MirrorColumns(1);
        columnsToShow.add(MirrorColumn.getIdColumnDefinition());
        columnsToShow.addAll(prepareSynchronizedColumnsToShow(sync));
        return columnsToShow;
    }

    /**
     * Keeps the form list's order and, for each name, prefers the "dv_"-prefixed synchronized
     * column over the plain one. Example: form column "number" maps to "dv_number" when both
     * exist. Names matching neither are dropped. toMap throws IllegalStateException if two
     * synchronized columns share an original name.
     */
    private MirrorColumns prepareSynchronizedColumnsToShow(SynchronizationEntity sync) {
        MirrorColumns synchronizedColumns = mirrorColumnUtils.convertToMirrorColumns(sync, sync.getSnowObject().getAllColumns());
        List<String> formListColumnNames = loadColumnsToShowNames(sync);
        Map<String, MirrorColumn> syncColumnsByOriginalName = synchronizedColumns.stream().collect(Collectors.toMap(MirrorColumn::getOriginalName, Function.identity()));
        MirrorColumns columnsToShow = new MirrorColumns(formListColumnNames.size());
        for (String name : formListColumnNames) {
            String dvName = "dv_" + name;
            if (syncColumnsByOriginalName.containsKey(dvName)) {
                columnsToShow.add(syncColumnsByOriginalName.get(dvName));
            } else if (syncColumnsByOriginalName.containsKey(name)) {
                columnsToShow.add(syncColumnsByOriginalName.get(name));
            }
        }

        return columnsToShow;
    }

    /**
     * Reads the column names of the "Default View" form list; if the metadata lookup fails, only
     * sys_id is shown.
     */
    private List<String> loadColumnsToShowNames(SynchronizationEntity sync) {
        return dataViewerErrorHelper.runWithMetadataErrorFallback(
                () -> {
                    List<FormListElementDto> columnsToShow = sysFormsService.getFormListElements(sync, "Default View");
                    return columnsToShow.stream().map(FormElementDto::getColumnName).toList();
                },
                () -> List.of("sys_id")
        );
    }

    /**
     * Tables and archives query the resolved shard table. Views always query the first mirror
     * table, whatever shard was requested, and get a default ordering. Any other type throws.
     */
    private Page<Map<String, Object>> loadObjects(
            LordeTiaFilter filter,
            SynchronizationEntity sync,
            MirrorDatabaseService mirrorDatabaseService,
            String mirrorTableName,
            List<String> columnsToShow,
            ConditionGroup conditions
    ) {
        SnowEntityDefinitionType entityType = sync.getSnowObject().getType();
        switch (entityType) {
            case TABLE, ARCHIVE -> {
                return mirrorDatabaseService.getTableData(mirrorTableName, filter, columnsToShow, conditions);
            }
            case VIEW -> {
                ensureOrderByFilter(filter, auditColumnsConfig);
                String viewTableName = sync.getMirrorTables().getFirst().getName();
                return mirrorDatabaseService.getTableData(viewTableName, filter, columnsToShow, conditions);
            }
            default -> throw new LordeTiaException("Cannot retrieve data: not supported snowObject type.");
        }
    }

    /**
     * Sets ordering only when none was requested, using the updated-on audit column from the given
     * config.
     */
    private void ensureOrderByFilter(LordeTiaFilter filter, AuditColumnsConfig auditColumnsConfig) {
        if (filter.getOrderBy() == null || filter.getOrderBy().length == 0) {
            filter.setOrderBy(new String[]{
                    MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig).getName()
            });
        }
    }

    /**
     * When label metadata cannot be loaded, each column name serves as its own label.
     */
    private Set<FormColumnLabelDto> loadColumnLabels(SynchronizationEntity sync, List<String> synchronizedColumnsNames) {
        return dataViewerErrorHelper.runWithMetadataErrorFallback(
                () -> sysFormsService.getFormColumnLabels(sync),
                () -> synchronizedColumnsNames.stream().map(columnName -> new FormColumnLabelDto(columnName, columnName)).collect(Collectors.toSet())
        );
    }

    /**
     * Returns "UTC" when date-times are stored with the local timezone flag set; otherwise it
     * returns the configured mirror table time zone property.
     */
    private String getDataTimezone() {
        Boolean storeDateTimeWithLocalTimezone = propertiesAccessor.getProperty(
                "lordeTia.mirrorTable.storeDateTimeWithLocalTimezone",
                Boolean.class
        );
        if (Boolean.TRUE.equals(storeDateTimeWithLocalTimezone)) {
            return "UTC";
        }
        return propertiesAccessor.getProperty("lordeTia.mirrorTable.timeZone");
    }

    /**
     * No default sort column, so tables are unsorted unless the request asks; views get a default
     * ordering in ensureOrderByFilter.
     */
    @Override
    protected String[] getDefaultOrderColumn() {
        return new String[0];
    }

    @Override
    protected String getPageSizeProperty() {
        return "lordeTia.viewData.pageSize";
    }

    /**
     * If several labels match, the set's iteration order decides which one is returned.
     */
    private String getColumnLabel(String originalName, Set<FormColumnLabelDto> columnLabels, String fallbackKey) {
        // A label matches on the original name, or on that name with a leading "dv_" removed
        // (case-insensitive). Null labels are skipped, and the fallback is the result-map key.
        return columnLabels.stream()
                .filter(columnLabel ->
                        columnLabel.columnName().equalsIgnoreCase(originalName)
                                || columnLabel.columnName().equalsIgnoreCase(originalName.replaceFirst("^dv_", ""))
                ).map(FormColumnLabelDto::label)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(fallbackKey);
    }
}

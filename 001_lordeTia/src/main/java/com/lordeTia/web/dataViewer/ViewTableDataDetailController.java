/*
 * Serves the read-only detail page for one mirrored table record, identified by synchronization id
 * and sys_id, and renders it as HTML fragments placed into the model. showPage loads the record's
 * row from the synchronization's mirror database and keys its values by known mirror columns. It
 * builds a form layout either from the selected form view or from every existing database column,
 * then passes that element list through reference, display-value, value and label steps in a fixed
 * order, each step returning copies. Journal entries and attachments for the same sys_id are
 * loaded alongside, and the title comes from the form's title column or a second database lookup.
 * Metadata lookups go through a shared error helper that takes a normal and a fallback supplier,
 * and the POST handlers either re-render with the posted form or navigate back through the session
 * history stack.
 */
package com.lordeTia.web.dataViewer;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormElementDto;
import com.lordeTia.dto.FormSectionElementDto;
import com.lordeTia.dto.JournalFieldDto;
import com.lordeTia.dto.JournalType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabaseException;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.attachment.AttachmentLoader;
import com.lordeTia.service.mirror.db.RelatedSnowObjectHelper;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.settings.SysFormsService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.MirrorColumnUtils;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.filter.query.EncodedQueryConverter;
import com.lordeTia.web.synchronization.dataView.DataViewVisibility;
import com.lordeTia.web.synchronization.form.ViewMirrorDataDetailForm;

import io.micrometer.common.util.StringUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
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
import org.springframework.web.util.HtmlUtils;

import tools.jackson.core.JacksonException;

/**
 * Mapped under the record's sync id and sys_id; the breadcrumb label takes its argument from the
 * detailTitle model attribute that showPage sets, and its parent is the table list controller.
 */
@Controller
@RequestMapping("/dataViewer/table/{syncId}/{id}")
@SuppressWarnings("squid:S3748")
@Breadcrumb(url = "/dataViewer/{dataViewerType}/{syncId}/{id}",
        key = "breadcrumb.synchronization.dataDetail", keyArgs = "{detailTitle}",
        parent = ViewTableDataController.class)
public class ViewTableDataDetailController {

    private static final Logger logger = LoggerFactory.getLogger(ViewTableDataDetailController.class);
    /**
     * View name returned by showPage, and so also by the form-update POST that delegates to it.
     */
    public static final String VIEW_MIRROR_DATA_DETAIL_NAME = "viewMirrorDataDetail";
    /**
     * View option that makes getElements build the layout from every database column; a fallback
     * during the form-view lookup switches the form to it, and it is offered in availableViews
     * next to "Default view".
     */
    public static final String SHOW_ALL_COLUMNS = "Show All Columns";

    @Autowired
    private SynchronizationService synchronizationService;

    @Autowired
    private DataViewVisibility dataViewVisibility;

    @Autowired
    private SysFormsService sysFormsService;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Autowired
    private LocalizationHelper localizationHelper;

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @Autowired
    private RelatedSnowObjectHelper relatedSnowObjectHelper;

    @Autowired
    private HistoryStack historyStack;

    @Autowired
    private AuditColumnsConfig auditColumns;

    /**
     * Qualified bean; it converts the synchronization's snow object columns into mirror columns
     * here and in loadColumnLabels.
     */
    @Autowired
    @Qualifier("onlineOrOfflineMirrorColumnUtils")
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    private AttachmentLoader attachmentLoader;

    @Autowired
    private EncodedQueryConverter encodedQueryConverter;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * Shared by every metadata lookup in this controller; each call passes the normal supplier
     * first and the fallback supplier second, and the helper is created with this class's logger.
     */
    private final DataViewerErrorHelper dataViewerErrorHelper = DataViewerErrorHelper.create(logger);

    /**
     * After the visibility check the steps must keep their order: references are resolved by
     * original column names before display values rename columns to dv_ names, values are filled
     * after that rename so display text is read, and labels come last so the dv_ prefix can be
     * stripped when looking them up.
     */
    @GetMapping
    public String showPage(@PathVariable Long syncId,
                           @PathVariable String id,
                           @RequestParam(required = false, value = "shard") String shard,
                           @ModelAttribute("viewMirrorDataDetailForm") ViewMirrorDataDetailForm form,
                           ModelMap model,
                           HttpServletRequest request) {

        // Recorded before any check can throw, so the back action can return to this page.
        historyStack.addCurrentPage(request);

        // A missing view becomes "Default view"; both getElements and the selectedView attribute
        // read it.
        prepareFormDefaultValues(form);

        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);

        // Throws instead of returning a view, so no record data is loaded for a mirror database
        // whose Data tab is hidden.
        if (!dataViewVisibility.visible(sync.getMirrorDbId())) {
            throw new LordeTiaException("Forbidden - access to the Data tab is forbidden.");
        }

        MirrorTableEntity mirrorTable = sync.resolveMirrorTable(shard);
        String mirrorTableName = mirrorTable.getName();
        // The shard number is only exposed when the synchronization has several mirror tables;
        // otherwise the attribute is null.
        model.addAttribute("shard", sync.hasMultipleMirrorTables() ? sync.shardNumberOf(mirrorTable) : null);
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId()).getMirrorDatabaseService();

        // Throws when no row has this sys_id, so every step below can assume a loaded record.
        Map<MirrorColumn, Object> mirrorObjects = getMirrorObjects(syncId, id, mirrorTableName, mirrorDatabaseService, sync);

        List<FormSectionElementDto> elements = getElements(mirrorObjects, form, mirrorTableName, mirrorDatabaseService, sync);

        elements = fillReferences(mirrorObjects, elements, sync.getSnowObject().getType());

        List<JournalFieldDto> journal = getJournalIfPresent(mirrorObjects, sync);

        elements = useDisplayValuesIfPresent(mirrorObjects, elements);

        elements = fillValues(mirrorObjects, elements);

        elements = fillColumnLabels(elements, sync);

        model.addAttribute("syncId", syncId);
        model.addAttribute("id", id);

        // Attachments are looked up by the record's own sys_id value, read through its original
        // column name; getAttachmentsIfPresent may also set attachmentSyncId on the model.
        model.addAttribute("attachments", getAttachmentsIfPresent(sync, (String) getValueByMirrorColumnKey(mirrorObjects, "sys_id"), model));
        model.addAttribute("journalFields", generateJournalFields(journal));
        model.addAttribute("detailForm", generateForm(elements));

        model.addAttribute("type", sync.getSnowObject().getType().getCode());
        model.addAttribute("dataViewerType", "table");
        model.addAttribute("exportXmlUrl", getExportUrl(syncId));
        // JSON filter that selects just this sys_id.
        model.addAttribute("filterConditions", prepareFilterConditions(id));

        model.addAttribute("availableViews", List.of("Default view", ViewTableDataDetailController.SHOW_ALL_COLUMNS));
        model.addAttribute("selectedView", form.getSelectedView());
        model.addAttribute("dataViewerListTitle", "Tables");
        model.addAttribute("viewListTitle", sync.getMirrorTableName());
        // The breadcrumb declared on the class uses this value as its key argument.
        model.addAttribute("detailTitle", getTitleValue(elements, sync, id, mirrorTableName));

        return VIEW_MIRROR_DATA_DETAIL_NAME;
    }

    /**
     * Re-renders the same record with the posted form, so a view picked in the selector is
     * applied; the session parameter is not read.
     */
    @PostMapping(params = {"action=updateForm"})
    public String refresh(@PathVariable Long syncId,
                          @PathVariable String id,
                          @RequestParam(required = false, value = "shard") String shard,
                          @ModelAttribute("viewMirrorDataDetailForm") ViewMirrorDataDetailForm form,
                          ModelMap model,
                          HttpServletRequest request,
                          @SuppressWarnings("unused") HttpSession session) {

        return showPage(syncId, id, shard, form, model, request);
    }

    /**
     * Navigation is left to the history stack, with this synchronization's table list as the
     * default target; syncId 42, for example, gives /dataViewer/table/42.
     */
    @PostMapping(params = {"action=back"})
    public String goBack(@PathVariable Long syncId,
                         @PathVariable String id,
                         HttpSession session) {

        String defaultBackUrl = "/dataViewer/table/{syncId}".replace("{syncId}", String.valueOf(syncId));
        return historyStack.goBack(session, defaultBackUrl);
    }

    /**
     * Re-keys the raw row by MirrorColumn objects, matching names case-insensitively against the
     * synchronized columns plus the created-on and updated-on audit columns; a row key with no
     * matching column is dropped and never reaches the form.
     */
    private Map<MirrorColumn, Object> getMirrorObjects(Long syncId,
                                                       String id,
                                                       String mirrorTableName,
                                                       MirrorDatabaseService mirrorDatabaseService,
                                                       SynchronizationEntity sync) {
        Map<String, Object> loadedObject = getLoadedObject(syncId, id, mirrorTableName, mirrorDatabaseService);

        MirrorColumns mirrorColumns = mirrorColumnUtils.convertToMirrorColumns(sync, sync.getSnowObject().getAllColumns());
        // Audit columns are not among the snow object's columns, so they are added here for their
        // values to survive the matching below.
        mirrorColumns.add(MirrorColumn.getCreatedOnAuditColumn(auditColumns));
        mirrorColumns.add(MirrorColumn.getUpdatedOnAuditColumn(auditColumns));

        Map<MirrorColumn, Object> mirrorObjects = new HashMap<>();
        loadedObject.entrySet().stream()
                .map(entry -> {
                    MirrorColumn column = mirrorColumns.getColumnCaseIgnoring(entry.getKey());
                    // Null marks an unmatched key so the following filter can drop it; if two row
                    // keys resolve to the same column, the later put overwrites the earlier value.
                    return column != null ? new AbstractMap.SimpleEntry<>(column, entry.getValue()) : null;
                })
                .filter(Objects::nonNull)
                .forEach(entry -> mirrorObjects.put(entry.getKey(), entry.getValue()));
        return mirrorObjects;
    }

    /**
     * Queries by sys_id and takes the first row; PageInfo(1, 1) with the sys_id ordering keeps the
     * read to one row, and an empty page becomes a LordeTiaException naming both ids.
     */
    private Map<String, Object> getLoadedObject(Long syncId,
                                                String id,
                                                String mirrorTableName,
                                                MirrorDatabaseService mirrorDatabaseService) {
        Conditions conditions = Conditions.of(new Condition("sys_id", Operator.EQUALS_TO, id));
        Page<Map<String, Object>> page = mirrorDatabaseService.getTableData(mirrorTableName,
                LordeTiaFilter.createDescendingOrderedBy(new PageInfo(1, 1), "sys_id"), null, conditions);
        if (page.getItems().isEmpty()) {
            throw new LordeTiaException("Entry with id " + id + " in synchronization with syncId " + syncId + " not found");
        }
        return page.getItems().getFirst();
    }

    /**
     * The selected view decides the source: "Show All Columns" reads the database schema, any
     * other view asks the form service. When the helper takes the fallback, the form's view is
     * switched to "Show All Columns" too, so the selectedView shown afterwards matches the layout
     * actually built.
     */
    private List<FormSectionElementDto> getElements(Map<MirrorColumn, Object> mirrorObjects,
                                                    ViewMirrorDataDetailForm form,
                                                    String mirrorTableName,
                                                    MirrorDatabaseService mirrorDatabaseService,
                                                    SynchronizationEntity sync) {
        if (SHOW_ALL_COLUMNS.equals(form.getSelectedView())) {
            return getElementsFromDbColumns(mirrorObjects, sync, mirrorTableName, mirrorDatabaseService);
        } else {
            return dataViewerErrorHelper.runWithMetadataErrorFallback(
                    () -> sysFormsService.getFormSectionElements(sync, form.getSelectedView()),
                    () -> {
                        form.setSelectedView(SHOW_ALL_COLUMNS);
                        return getElementsFromDbColumns(mirrorObjects, sync, mirrorTableName, mirrorDatabaseService);
                    });
        }
    }

    /**
     * Builds one element per existing database column, numbered from 1 and named by original names
     * where known, splits them into two halves, and then lets the form service add related-table
     * data and column types.
     */
    private List<FormSectionElementDto> getElementsFromDbColumns(Map<MirrorColumn, Object> mirrorObjects,
                                                                 SynchronizationEntity sync,
                                                                 String mirrorTableName,
                                                                 MirrorDatabaseService mirrorDatabaseService) {
        // AtomicInteger because a lambda cannot update a plain local counter.
        AtomicInteger index = new AtomicInteger(1);
        List<FormSectionElementDto> baseElements = mirrorDatabaseService.getExistingColumns(mirrorTableName).getNames().stream()
                .map(columnName -> replaceWithOriginalName(mirrorObjects, columnName))
                .map(columnName -> new FormSectionElementDto(columnName, index.getAndIncrement(), null))
                .collect(Collectors.toCollection(ArrayList::new));

        // Lay the columns out in two halves
        baseElements.add(baseElements.size() / 2, new FormSectionElementDto(".split", baseElements.size() / 2 + 1, ".split"));
        // With five columns the .split marker goes in at position 2 with order 3, and this marker
        // is appended with order 6, so two columns land on the left and three on the right; with
        // no columns the two markers still form one empty two-column row.
        baseElements.add(new FormSectionElementDto(".end_split", baseElements.size(), ".end_split"));

        // If the helper falls back, the plain numbered columns are shown without related-table
        // data or column types.
        return dataViewerErrorHelper.runWithMetadataErrorFallback(
                () -> {
                    List<FormSectionElementDto> related = sysFormsService.fillRelatedTablesData(sync, baseElements);
                    return sysFormsService.fillColumnTypes(sync, related);
                },
                () -> baseElements);
    }

    /**
     * Case-insensitive match on the mirror name that returns the original name; a database column
     * reported as SYS_ID maps back to sys_id when the row carries it. Unmatched names pass through
     * unchanged, so later lookups by original name may not find them.
     */
    private String replaceWithOriginalName(Map<MirrorColumn, Object> mirrorObjects, String columnName) {
        return mirrorObjects.keySet().stream()
                .filter(key -> key.getName().equalsIgnoreCase(columnName))
                .map(MirrorColumn::getOriginalName)
                .findFirst()
                .orElse(columnName);
    }

    private void prepareFormDefaultValues(ViewMirrorDataDetailForm form) {
        if (form.getSelectedView() == null) {
            form.setSelectedView("Default view");
        }
    }

    /**
     * Copies each element and, for elements tied to a related table, reads the referenced sys_id
     * from this record and looks up the related snow object by the reference and this
     * synchronization's type. Only when both are found are sysId and syncId set, which is what
     * makes renderField add a link button.
     */
    private List<FormSectionElementDto> fillReferences(Map<MirrorColumn, Object> mirrorObjects,
                                                       List<FormSectionElementDto> elements,
                                                       SnowEntityDefinitionType type) {
        return elements.stream().map(element -> {
            FormSectionElementDto newElement = new FormSectionElementDto(element);
            if (newElement.getRelatedTable() == null) {
                return newElement;
            }
            String sysId = (String) getValueByMirrorColumnKey(mirrorObjects, element.getRelatedTable().getColumnName());
            if (sysId == null) {
                return newElement;
            }
            Optional<SnowObjectEntity> maybeTableEntity = relatedSnowObjectHelper.getRelatedSnowObjectEntity(
                    newElement.getRelatedTable().getReference(),
                    type,
                    SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET,
                    UnaryOperator.identity(),
                    Conditions.of(new Condition("sys_id", Operator.EQUALS_TO, sysId))
            );
            if (maybeTableEntity.isEmpty()) {
                return newElement;
            }
            newElement.getRelatedTable().setSysId(sysId);
            newElement.getRelatedTable().setSyncId(maybeTableEntity.get().getEntityId());
            return newElement;
        }).toList();
    }

    /**
     * Exact, case-sensitive match on the original name, first match wins; a missing column and a
     * null value both give null.
     */
    private Object getValueByMirrorColumnKey(Map<MirrorColumn, Object> mirrorObjects, String columnName) {
        return mirrorObjects.entrySet().stream()
                .filter(entry -> entry.getKey().getOriginalName().equals(columnName))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(null);
    }

    /**
     * Journal display can be switched off by the property, which defaults to on; otherwise the
     * sys_journal_field snow object is looked up with element_id equal to this record's sys_id,
     * and an absent entity means no journal.
     */
    private List<JournalFieldDto> getJournalIfPresent(Map<MirrorColumn, Object> mirrorObjects,
                                                      SynchronizationEntity sync) {
        if (!propertiesAccessor.getBooleanProperty("lordeTia.dataViewer.showSysJournalField", true)) {
            return List.of();
        }
        Optional<SnowObjectEntity> maybeSysJournalField = relatedSnowObjectHelper.getRelatedSnowObjectEntity("sys_journal_field",
                sync.getSnowObject().getType(), SnowEntityDefinitionType.TABLE_AND_ARCHIVE_SET, UnaryOperator.identity(),
                Conditions.of(new Condition("element_id", Operator.EQUALS_TO,
                        (String) getValueByMirrorColumnKey(mirrorObjects, "sys_id"))));
        if (maybeSysJournalField.isEmpty()) {
            return new ArrayList<>();
        }
        return getJournalData(mirrorObjects, maybeSysJournalField.get(), sync);
    }

    private List<JournalFieldDto> getJournalData(Map<MirrorColumn, Object> mirrorObjects, SnowObjectEntity sysJournalField, SynchronizationEntity sync) {
        // Journal rows come from whichever mirror database holds the sys_journal_field
        // synchronization, which may differ from the one holding this record.
        SynchronizationEntity sysJournalFieldSync = synchronizationService.findBySnowObjectId(sysJournalField.getId());
        Long mirrorDbId = sysJournalFieldSync.getMirrorDbId();
        MirrorDatabaseService sysJournalFiledMirrorDatabaseService = mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDatabaseService();
        String sysJournalFieldMirrorTableName = sysJournalFieldSync.getMirrorTableName();

        // Checked first so the query below never names a column the journal table lacks.
        if (cannotShowJournal(sysJournalFiledMirrorDatabaseService, sysJournalFieldMirrorTableName)) {
            return Collections.emptyList();
        }

        // One page sized Integer.MAX_VALUE so all journal rows for the record come back in one
        // call.
        LordeTiaFilter sysJournalFieldFilter = LordeTiaFilter.createDescendingOrderedBy(new PageInfo(1, Integer.MAX_VALUE),
                "sys_created_on");
        Conditions sysJournalFieldConditions = Conditions.of(new Condition("element_id", Operator.EQUALS_TO,
                (String) getValueByMirrorColumnKey(mirrorObjects, "sys_id")));
        List<String> projectionColumns = List.of("element", "value", "sys_created_on", "sys_created_by");
        Page<Map<String, Object>> sysJournalFieldPage = sysJournalFiledMirrorDatabaseService.getTableData(sysJournalFieldMirrorTableName,
                sysJournalFieldFilter, projectionColumns, sysJournalFieldConditions);

        // Only work notes and comments are kept, then sorted oldest first by creation time, which
        // reverses the descending database order so the panel reads chronologically.
        return sysJournalFieldPage.getItems().stream()
                .map(item -> new JournalFieldDto(
                        item.get("element"),
                        item.get("value"),
                        item.get("sys_created_by"),
                        (Timestamp) item.get("sys_created_on")
                ))
                .filter(journalFieldDto -> JournalType.WORK_NOTES.getCode().equals(journalFieldDto.getElement()) ||
                        JournalType.COMMENTS.getCode().equals(journalFieldDto.getElement()))
                .sorted(Comparator.comparing(JournalFieldDto::getCreatedOn))
                .toList();
    }

    /**
     * True as soon as any of the six required columns is missing from the journal table; a mirror
     * without sys_created_by, for example, shows no journal.
     */
    private boolean cannotShowJournal(MirrorDatabaseService sysJournalFiledMirrorDatabaseService, String sysJournalFieldMirrorTableName) {
        ColumnsFromDb columns = sysJournalFiledMirrorDatabaseService.getExistingColumns(sysJournalFieldMirrorTableName);
        List<String> requiredColumns = List.of(
                "element_id",
                "name",
                "element",
                "value",
                "sys_created_by",
                "sys_created_on");
        return requiredColumns.stream().anyMatch(column -> columns.findByName(column) == null);
    }

    /**
     * Produces an HTML activity panel, one block per entry in list order, with every data value
     * HTML-escaped; an empty list yields the empty string, so the page renders nothing.
     */
    private String generateJournalFields(List<JournalFieldDto> journalFieldDtoList) {
        if (journalFieldDtoList.isEmpty()) {
            return "";
        }

        // Built per call from the ISO date-time message pattern, because SimpleDateFormat is not
        // thread-safe and must not be shared across requests.
        SimpleDateFormat sdf = new SimpleDateFormat(messageSourceAccessor.getMessage("common.dateTimeFormatIso"));

        StringBuilder journalFieldsBuilder = new StringBuilder();

        journalFieldsBuilder.append("<div class='journalFieldsWrapper'>");
        journalFieldsBuilder.append("<div class='journalFieldContent'>");

        journalFieldsBuilder.append("<span class='label'>");
        journalFieldsBuilder.append("<label>").append("Activities: ").append(journalFieldDtoList.size()).append("</label>");
        journalFieldsBuilder.append("</span>");

        journalFieldsBuilder.append("<div class='content'>");
        journalFieldDtoList.forEach(journalField -> {
            journalFieldsBuilder.append("<div class='panel'>");
            // The element code doubles as a CSS class, so work notes and comments get different
            // strips.
            journalFieldsBuilder.append("<div class='strip ").append(HtmlUtils.htmlEscape(journalField.getElement())).append("'></div>");
            journalFieldsBuilder.append("<div class='header'>");
            journalFieldsBuilder.append("<div class='user'>");
            // The first character of the author name serves as the avatar initial.
            journalFieldsBuilder.append("<span class='userImage'>").append(HtmlUtils.htmlEscape(String.valueOf(journalField.getCreatedBy().charAt(0)))).append("</span>");
            journalFieldsBuilder.append("<p>").append(HtmlUtils.htmlEscape(journalField.getCreatedBy())).append("</p>");
            journalFieldsBuilder.append("</div>");
            journalFieldsBuilder.append("<span class='typeAndDate'>");
            // The type label is localized from the journal type's resource key; the filter in
            // getJournalData means only work notes and comments reach this point.
            journalFieldsBuilder.append("<p>").append(HtmlUtils.htmlEscape(localizationHelper.localize(
                    JournalType.getByCode(journalField.getElement()).getRbKey(), null)))
                    .append("</p>");
            journalFieldsBuilder.append("<span class='bullet'></span>");
            journalFieldsBuilder.append("<p>").append(HtmlUtils.htmlEscape(sdf.format(journalField.getCreatedOn()))).append("</p>");
            journalFieldsBuilder.append("</span>");
            journalFieldsBuilder.append("</div>");
            journalFieldsBuilder.append("<div class='value'>");
            journalFieldsBuilder.append(HtmlUtils.htmlEscape(journalField.getValue()));
            journalFieldsBuilder.append("</div>");
            journalFieldsBuilder.append("</div>");
        });
        journalFieldsBuilder.append("</div>");
        journalFieldsBuilder.append("</div>");
        journalFieldsBuilder.append("</div>");

        return journalFieldsBuilder.toString();
    }

    /**
     * For each element, when the record holds a non-null dv_ value for its column, the element is
     * renamed to that column so fillValues reads the display text; assigned_to, for example,
     * becomes dv_assigned_to when dv_assigned_to is populated.
     */
    private List<FormSectionElementDto> useDisplayValuesIfPresent(Map<MirrorColumn, Object> mirrorObjects,
                                                                  List<FormSectionElementDto> elements) {
        return elements.stream().map(element -> {
            FormSectionElementDto newElement = new FormSectionElementDto(element);
            String dvColumn = "dv_" + newElement.getColumnName();
            if (getValueByMirrorColumnKey(mirrorObjects, dvColumn) != null) {
                newElement.setColumnName(dvColumn);
            }
            return newElement;
        }).toList();
    }

    /**
     * Takes the record's value for the element's column as text, keeps any value the element
     * already carried when the record has none, and falls back to an empty string, so every
     * element leaves with a non-null value.
     */
    private List<FormSectionElementDto> fillValues(Map<MirrorColumn, Object> mirrorObjects,
                                                   List<FormSectionElementDto> elements) {
        return elements.stream().map(element -> {
            FormSectionElementDto newElement = new FormSectionElementDto(element);
            String value = Optional.ofNullable(getValueByMirrorColumnKey(mirrorObjects, newElement.getColumnName()))
                    .map(String::valueOf)
                    .orElse(newElement.getValue());
            newElement.setValue(value != null ? value : "");
            return newElement;
        }).toList();
    }

    /**
     * The labels loaded for the synchronization are extended with localized labels for the two
     * audit columns, then each copied element gets its label through obtainLabel.
     */
    private List<FormSectionElementDto> fillColumnLabels(List<FormSectionElementDto> elements, SynchronizationEntity sync) {
        Set<FormColumnLabelDto> columnLabels = loadColumnLabels(sync);

        columnLabels.add(new FormColumnLabelDto(auditColumns.getCreatedOnColumnName(), messageSourceAccessor.getMessage("application.synchronizationDetail.mirrorCreatedOn")));
        columnLabels.add(new FormColumnLabelDto(auditColumns.getUpdatedOnColumnName(), messageSourceAccessor.getMessage("application.synchronizationDetail.mirrorUpdatedOn")));

        return elements.stream().map(element -> {
            FormSectionElementDto newElement = new FormSectionElementDto(element);
            newElement.setLabel(obtainLabel(columnLabels, newElement));
            return newElement;
        }).toList();
    }

    /**
     * When the form service lookup falls back, every synchronized column is labelled with its own
     * name.
     */
    private Set<FormColumnLabelDto> loadColumnLabels(SynchronizationEntity sync) {
        return dataViewerErrorHelper.runWithMetadataErrorFallback(
                () -> sysFormsService.getFormColumnLabels(sync),
                () -> {
                    MirrorColumns synchronizedColumns = mirrorColumnUtils.convertToMirrorColumns(sync, sync.getSnowObject().getAllColumns());
                    return synchronizedColumns.stream()
                            .map(column -> new FormColumnLabelDto(column.getName(), column.getName()))
                            .collect(Collectors.toSet());
                });
    }

    private String obtainLabel(Set<FormColumnLabelDto> columnLabels, FormElementDto element) {
        String elementName = element.getColumnName();
        // The exact column name is tried first, then the name with a leading "dv_" removed, so a
        // renamed display column keeps its base column's label. The raw name is the last resort.
        return findLabel(columnLabels, elementName)
                .or(() -> findLabel(columnLabels, elementName.replaceFirst("^dv_", "")))
                .orElse(elementName);
    }

    /**
     * Exact name match that skips entries whose label is null, so the caller can fall through to
     * the next candidate.
     */
    private Optional<String> findLabel(Set<FormColumnLabelDto> columnLabels, String name) {
        return columnLabels.stream()
                .filter(column -> column.columnName().equals(name))
                .map(FormColumnLabelDto::label)
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Loads attachments for this sys_id; when the first attachment has a related sync id, it is
     * put on the model as attachmentSyncId.
     */
    private List<AttachmentDto> getAttachmentsIfPresent(SynchronizationEntity sync,
                                                        String sysId,
                                                        ModelMap model) {
        List<AttachmentDto> attachments = attachmentLoader.loadAttachments(sync, sysId);

        attachments.stream().findFirst().map(AttachmentDto::getRelatedSyncId).ifPresent(id -> model.addAttribute("attachmentSyncId", id));

        return attachments;
    }

    /**
     * Groups the elements into rows and renders them. Columns before a .split marker fill the left
     * half and columns after it the right half until .end_split closes the pair; .begin_split
     * closes the current columns as a full-width row, formatter elements are skipped, and leftover
     * columns form a final full-width row.
     */
    private String generateForm(List<FormSectionElementDto> elements) {
        // Each row is either a single full-width column (right is null) or a pair of half-width columns
        List<Pair<List<FormElementDto>, List<FormElementDto>>> rows = new ArrayList<>();

        // Holds the pending two-column pair between .split and .end_split.
        Pair<List<FormElementDto>, List<FormElementDto>> row = null;
        List<FormElementDto> columnsInRow = new ArrayList<>();

        for (FormSectionElementDto element : elements) {
            if (".begin_split".equals(element.getInternalType())) {
                rows.add(Pair.of(columnsInRow, null));
                columnsInRow = new ArrayList<>();
                continue;
            }

            if (".split".equals(element.getInternalType())) {
                List<FormElementDto> leftColumnsInRow = new ArrayList<>();
                // The pair's right list is created here and becomes the current list, so the
                // following columns go to the right half.
                row = Pair.of(columnsInRow, leftColumnsInRow);
                columnsInRow = leftColumnsInRow;
                continue;
            }

            if (".end_split".equals(element.getInternalType())) {
                rows.add(row);
                columnsInRow = new ArrayList<>();
                continue;
            }

            if ("formatter".equals(element.getInternalType())) {
                continue;
            }

            columnsInRow.add(element);
        }

        // Columns after the last marker, or all columns when no markers are present, become one
        // full-width row.
        if (!columnsInRow.isEmpty()) {
            rows.add(Pair.of(columnsInRow, null));
        }

        StringBuilder formBuilder = new StringBuilder();

        formBuilder.append("<div class='dataDetailForm'>");
        // Full-width rows have a null right side; pairs render as two half-size columns side by
        // side.
        rows.forEach(r -> {
            if (r.getRight() == null) {
                formBuilder.append("<div class='dataDetailRow'>");
                formBuilder.append("<div class='dataDetailFullSizeColumn'>");
                r.getLeft().forEach(e -> formBuilder.append(renderField(e)));
                formBuilder.append("</div>");
                formBuilder.append("</div>");
            } else {
                formBuilder.append("<div class='dataDetailHalfSizeRow'>");
                formBuilder.append("<div class='dataDetailHalfSizeColumn'>");
                r.getLeft().forEach(e -> formBuilder.append(renderField(e)));
                formBuilder.append("</div>");
                formBuilder.append("<div class='dataDetailHalfSizeColumn'>");
                r.getRight().forEach(e -> formBuilder.append(renderField(e)));
                formBuilder.append("</div>");
                formBuilder.append("</div>");
            }
        });
        formBuilder.append("</div>");

        return formBuilder.toString();
    }

    /**
     * Renders one labelled field with the label HTML-escaped; a related-record link is added only
     * when fillReferences resolved a sync id.
     */
    private String renderField(FormElementDto element) {
        StringBuilder field = new StringBuilder();
        field.append("<div class='field'>");

        field.append("<span class='label'>");
        field.append("<label>").append(HtmlUtils.htmlEscape(element.getLabel())).append("</label>");
        field.append("</span>");

        field.append("<span class='content'>");
        field.append(generateContent(element));
        field.append("</span>");

        if (element.getRelatedTable() != null && element.getRelatedTable().getSyncId() != null) {
            field.append("<span class='buttonRelated'>");
            // The link target is the related record's detail page: base URL, /dataViewer/table/,
            // the related sync id and the related sys_id.
            field.append("<a href='").append(HtmlUtils.htmlEscape(baseUrlProvider.getValue())).append("/dataViewer/table/")
                    .append(element.getRelatedTable().getSyncId())
                    .append("/").append(HtmlUtils.htmlEscape(element.getRelatedTable().getSysId())).append("'/>")
                    .append("</a>");
            field.append("</span>");
        }

        field.append("</div>");
        return field.toString();
    }

    /**
     * Long text types get a read-only textarea and everything else a read-only input; a string
     * column with max length 4000 becomes a textarea, while one with max length 255 or none stays
     * an input. Types containing "password" render as masked inputs.
     */
    private String generateContent(FormElementDto element) {
        StringBuilder content = new StringBuilder();

        // The type comparison is case-insensitive, so STRING and string behave alike.
        if (element.getInternalType() != null && List.of("string", "string_full_utf8", "journal", "user_input")
                .contains(element.getInternalType().toLowerCase()) && element.getMaxLength() != null
                && element.getMaxLength() > 255) {
            content.append("<textarea readonly='readonly' class='dataDetailColumnEntry'>");
            content.append(HtmlUtils.htmlEscape(element.getValue() != null ? element.getValue() : ""));
            content.append("</textarea>");
            return content.toString();
        }

        content.append("<input ");
        content.append("type=");

        if (element.getInternalType() != null && element.getInternalType().toLowerCase().contains("password")) {
            content.append("'password' ");
        } else {
            content.append("'text' ");
        }

        content.append("readonly='readonly' ");
        content.append("class='dataDetailColumnEntry' ");

        content.append("value='");
        content.append(HtmlUtils.htmlEscape(element.getValue() != null ? element.getValue() : ""));
        content.append("'");

        content.append(">");
        return content.toString();
    }

    /**
     * Uses the first element in the title column with a non-empty value; an element renamed to a
     * dv_ column no longer matches the title column name, so its title comes from the database
     * instead. Without a match the title is read from the database, with the sys_id as the last
     * resort.
     */
    private String getTitleValue(List<FormSectionElementDto> elements,
                                 SynchronizationEntity sync,
                                 String id,
                                 String mirrorTableName) {
        String columnName = loadTitleColumnName(sync);

        return elements.stream()
                .filter(element -> element.getColumnName().equals(columnName) && !StringUtils.isEmpty(element.getValue()))
                .findFirst()
                .map(FormElementDto::getValue)
                .orElseGet(() -> loadTitleFromDbOrDefault(sync.getMirrorDbId(), id, mirrorTableName, columnName));
    }

    /**
     * Falls back to sys_id when the form service cannot supply a title column.
     */
    private String loadTitleColumnName(SynchronizationEntity sync) {
        return dataViewerErrorHelper.runWithMetadataErrorFallback(
                () -> sysFormsService.getFormTitleColumn(sync),
                () -> "sys_id");
    }

    private String loadTitleFromDbOrDefault(Long mirrorDbId, String id, String mirrorTableName, String columnName) {
        String title = loadTitleFromDb(mirrorDbId, id, mirrorTableName, columnName);
        return title != null ? title : id;
    }

    /**
     * Reads only the title column for this sys_id; a MirrorDatabaseException, an empty page or a
     * row without the column yields null, so the caller shows the id.
     */
    private String loadTitleFromDb(Long mirrorDbId, String id, String mirrorTableName, String columnName) {
        Conditions conditions = Conditions.of(new Condition("sys_id", Operator.EQUALS_TO, id));
        Page<Map<String, Object>> title;
        try {
            title = mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDatabaseService().getTableData(mirrorTableName,
                    LordeTiaFilter.createDescendingOrderedBy(new PageInfo(1, 1), "sys_id"), List.of(columnName), conditions);
        } catch (MirrorDatabaseException e) {
            return null;
        }

        return (String) title.getItems().stream()
                .findFirst()
                .map(row -> {
                    if (!row.containsKey(columnName)) {
                        return null;
                    }
                    // Timestamps are formatted with the same ISO date-time message pattern as the
                    // journal panel; other values are returned as they are for the outer cast.
                    if (row.get(columnName) instanceof Timestamp timestamp) {
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                messageSourceAccessor.getMessage("common.dateTimeFormatIso"));
                        return sdf.format(timestamp);
                    }
                    return row.get(columnName);
                })
                .orElse(null);
    }

    /**
     * Export link for the whole synchronization, not just this record.
     */
    private String getExportUrl(Long syncId) {
        return baseUrlProvider.getValue() + "/dataViewer/exportXml/" + syncId;
    }

    /**
     * Builds a one-item OR group with sys_id equal to this record's id and serializes it for the
     * filterConditions attribute; a serialization failure is rethrown as a LordeTiaException.
     */
    private String prepareFilterConditions(String sysId) {
        ConditionGroup cg = new ConditionGroup(
                Collections.singletonList(new ConditionItem(
                        new ConditionEntry("sys_id", null, ConditionType.STRING),
                        ConditionOperator.EQUAL,
                        sysId,
                        sysId)
                ),
                ConditionGroup.ConditionGroupOperator.OR
        );
        try {
            return encodedQueryConverter.conditionGroupToJson(cg);
        } catch (JacksonException e) {
            throw new LordeTiaException("Failed to serialize the ConditionGroup to JSON.", e);
        }
    }

}

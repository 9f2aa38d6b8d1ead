/*
 * Reads UI metadata from the remote instance's system tables: choice lists, list and form-section
 * layouts, column labels, and table or view descriptions. Every fetch goes through
 * retrieveTableRecords, with requests aimed at the primary mirror database endpoint and sized by
 * the metadata batch size. getChoices runs a fixed pipeline: resolve table hierarchies, query
 * sys_choice, drop inactive rows, drop rows shadowed by child tables, keep one language, then
 * group by column. getFormSectionElements resolves the form, then the section, then its elements,
 * and filters them through getSncObject before handing them to SysFormsService. Apart from
 * injected collaborators the class keeps no state between calls.
 */
package com.lordeTia.service.sysuimetadata;

import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AbstractElementDto;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.ChoiceList;
import com.lordeTia.dto.ChoiceValue;
import com.lordeTia.dto.ColumnDto;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormElementDto;
import com.lordeTia.dto.FormListElementDto;
import com.lordeTia.dto.FormSectionElementDto;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.TableElementDto;
import com.lordeTia.dto.ViewElementDto;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.View;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.settings.SysFormsService;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.util.lang.NumberUtils;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.SncService.GetRecords;
import com.lordeTia.ws.requests.RequestColumns;
import com.lordeTia.ws.requests.SncColumns;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws_impl.RecordBatchSize;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton; its only fields are constants and injected services, so concurrent calls share
 * nothing mutable.
 */
@Component
public class SncSysDataProvider implements SysDataProvider {

    private static final Logger logger = LoggerFactory.getLogger(SncSysDataProvider.class);

    private static final String ELEMENT_COLUMN = "element";
    private static final String VALUE_COLUMN = "value";
    private static final String SEQUENCE_COLUMN = "sequence";
    private static final String LABEL_COLUMN = "label";
    /**
     * Constants ending in "=" are prefixes for equality conditions in encoded queries; the value
     * is appended directly, as in "name=" + tableName.
     */
    private static final String NAME_QUERY_PARAM = "name=";
    private static final String NAME_IN_QUERY_PARAM = "name";
    private static final String VIEW_TITLE_QUERY_PARAM = "view.title=";
    private static final String LIST_ID_QUERY_PARAM = "list_id=";
    public static final String USER_COLUMN = "sys_user";
    public static final String PARENT_COLUMN = "parent";
    public static final String POSITION_COLUMN = "position";
    private static final String VIEW_QUERY_PARAM = "view=";
    public static final String VIEW_COLUMN = "view";
    private static final String SYS_UI_FORM_PARAM = "sys_ui_form=";
    private static final String POSITION_PARAM = "position=";
    public static final String SYS_UI_SECTION_COLUMN = "sys_ui_section";
    private static final String SYS_UI_SECTION_QUERY_PARAM = "sys_ui_section=";
    public static final String TYPE_COLUMN = "type";
    public static final String LANGUAGE_COLUMN = "language";
    /**
     * In sys_choice and the other queried system tables, the owning table's name sits in the
     * "name" column, so TABLE_COLUMN deliberately has the value "name".
     */
    private static final String TABLE_COLUMN = "name";
    private static final String INACTIVE_COLUMN = "inactive";
    private static final String DEFAULT_CHOICE_LANGUAGE = "en";

    /**
     * Columns requested from sys_choice; these cover everything the choice pipeline reads:
     * element, value, label, sequence, table, language and inactive flag.
     */
    public static final List<String> COLUMNS_INCLUDED = List.of("sys_id", ELEMENT_COLUMN, VALUE_COLUMN, LABEL_COLUMN, SEQUENCE_COLUMN, TABLE_COLUMN, LANGUAGE_COLUMN, INACTIVE_COLUMN);
    /**
     * Every other sys_choice column is listed explicitly as excluded. ListUtils.subtract removes
     * the included names from SncColumns.SYS_CHOICE and keeps the remaining order.
     */
    private static final List<String> COLUMNS_EXCLUDED = ListUtils.subtract(SncColumns.SYS_CHOICE, COLUMNS_INCLUDED);

    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private SncService sncService;
    @Autowired
    private SysFormsService sysFormsService;
    @Autowired
    private Strategy strategy;
    @Autowired
    private RecordBatchSize batchSize;
    @Autowired
    private ColumnLabelLanguageConfig languageConfig;

    @Override
    public ChoiceList getChoices(SysDataProviderRequest request, ColumnList tableColumns) {
        // For a table this yields one hierarchy; for a view, one hierarchy per included table. All
        // names are flattened into a single IN condition on the choice rows' table column.
        List<List<String>> tableHierarchies = getTableHierarchies(request.tableName(), request.type());
        List<String> tableNames = tableHierarchies.stream().flatMap(Collection::stream).toList();
        // Built inline rather than through buildGetRecordsRequest, because the column lists come
        // from the constants above and not from a RequestColumns value.
        GetRecords getRecords = new GetRecords(
                mirrorDatabases.findPrimaryDatabaseEndpointId(),
                "sys_choice",
                new SncEncodedQuery().andFieldIn(TABLE_COLUMN, tableNames),
                batchSize.metaDataRecordBatchSize(),
                ReferenceFieldType.SYS_IDS,
                SncReferenceFieldType.SYS_IDS,
                COLUMNS_INCLUDED,
                COLUMNS_EXCLUDED,
                null
        );
        RecordList recordList = retrieveTableRecords(getRecords);
        // Boolean.parseBoolean is true only for "true", ignoring case, so a null, empty or other
        // inactive value leaves the row active.
        List<RecordRow> activeRows = recordList.stream().filter(row -> !Boolean.parseBoolean(row.getValueOfColumn(INACTIVE_COLUMN))).toList();
        // Shadow removal runs before language selection. A child table's row in any language
        // therefore removes the parent's rows in all languages, and only then is one language
        // picked per table and element.
        List<RecordRow> rows = keepSinglePreferredLanguage(removeChoicesOverriddenByChildTable(activeRows, tableHierarchies));

        return groupChoicesByElement(rows, tableColumns);
    }

    /**
     * Removes choice rows of a table whose element is also defined by one of its descendant tables
     * in the same hierarchy; the descendant's definition wins.
     */
    private List<RecordRow> removeChoicesOverriddenByChildTable(List<RecordRow> rows, List<List<String>> tableHierarchies) {
        // table -> names of all its ancestor tables
        Map<String, Set<String>> ancestorsByTable = new HashMap<>();
        // Builds a map from each table to every table above it. Example: hierarchy [incident,
        // task] gives incident -> {task} and task -> {}. For views, the sets of tables that appear
        // in several hierarchies are merged.
        tableHierarchies.forEach(hierarchy -> {
            for (int i = 0; i < hierarchy.size(); i++) {
                ancestorsByTable.computeIfAbsent(hierarchy.get(i), k -> new HashSet<>())
                        .addAll(hierarchy.subList(i + 1, hierarchy.size()));
            }
        });

        // Maps each element name to the set of tables defining it; rows missing a table or element
        // are left out here and kept unfiltered below.
        Map<String, Set<String>> tablesByElement = rows.stream()
                .filter(r -> r.getValueOfColumn(TABLE_COLUMN) != null && r.getValueOfColumn(ELEMENT_COLUMN) != null)
                .collect(Collectors.groupingBy(
                        r -> r.getValueOfColumn(ELEMENT_COLUMN),
                        Collectors.mapping(r -> r.getValueOfColumn(TABLE_COLUMN), Collectors.toSet())
                ));

        return rows.stream().filter(row -> {
            String table = row.getValueOfColumn(TABLE_COLUMN);
            String element = row.getValueOfColumn(ELEMENT_COLUMN);
            // Because such rows were excluded from the grouping, the get below is always non-null
            // for the rows that reach it.
            if (table == null || element == null) {
                return true;
            }

            // keep unless another row for this element is defined by a child table shadowing this one
            return tablesByElement.get(element).stream()
                    .noneMatch(t -> ancestorsByTable.getOrDefault(t, Set.of()).contains(table));
        }).toList();
    }

    /**
     * Keeps the choice rows of a single language per (table, element): the preferred column labels
     * language if present, otherwise the fallback one, otherwise {@code en}, otherwise the
     * alphabetically first language present. Rows in any other language are dropped.
     */
    private List<RecordRow> keepSinglePreferredLanguage(List<RecordRow> rows) {
        // The key is "table.element"; a null table or element appears as the text "null" in the
        // key.
        Map<String, Set<String>> languagesByTableAndElement = rows.stream()
                .collect(Collectors.groupingBy(
                        this::tableAndElementKey,
                        Collectors.mapping(this::languageOf, Collectors.toSet())
                ));

        // The selected language can be null when the only language for a key is null; the filter
        // below then keeps the null-language rows, because Objects.equals treats two nulls as
        // equal.
        Map<String, String> selectedLanguage = new HashMap<>();
        languagesByTableAndElement.forEach((key, languages) -> selectedLanguage.put(key, selectLanguage(languages)));

        // Example: for a key with languages {de, en, fr} and preferred language "FR", only the
        // "fr" rows survive. With nothing configured, the "en" rows survive.
        return rows.stream()
                .filter(row -> java.util.Objects.equals(selectedLanguage.get(tableAndElementKey(row)), languageOf(row)))
                .toList();
    }

    private String selectLanguage(Set<String> languages) {
        // Config values are lowercased here and row languages in languageOf, so the comparison
        // ignores case. Null config values are skipped. If none match, the alphabetically first
        // non-null language wins, e.g. {fr, de} gives "de".
        return Stream.of(languageConfig.preferredColumnLabelsLanguage(), languageConfig.fallbackColumnLabelsLanguage(), DEFAULT_CHOICE_LANGUAGE)
                .filter(Objects::nonNull)
                .map(s -> s.toLowerCase(Locale.ROOT))
                .filter(languages::contains)
                .findFirst()
                .orElseGet(() -> languages.stream().filter(Objects::nonNull).sorted().findFirst().orElse(null));
    }

    private String tableAndElementKey(RecordRow row) {
        return row.getValueOfColumn(TABLE_COLUMN) + "." + row.getValueOfColumn(ELEMENT_COLUMN);
    }

    // Lowercased so that languages compare consistently with the configured preferred/fallback values.
    private String languageOf(RecordRow row) {
        var language = row.getValueOfColumn(LANGUAGE_COLUMN);
        return language == null ? null : language.toLowerCase(Locale.ROOT);
    }

    @Override
    public List<FormListElementDto> getFormListElements(SynchronizationEntity sync, String viewName) {
        String tableName = sync.getSnowObject().getName();
        Table table = sncService.findTable(tableName);

        String sysId = null;
        // Walks from the table up through its parents and stops at the first level with a
        // sys_ui_list record for the view, so a child's own list definition wins over an inherited
        // one.
        while (table != null && sysId == null) {
            sysId = findUiListTableId(table.getName(), viewName);
            table = table.getParentTable();
        }

        // Also reached when findTable returns null for the table name, since the loop body never
        // runs.
        if (sysId == null) {
            throw new IllegalArgumentException("Unable to find list table ID in sys_ui_list for table '" + tableName + "' and view '" + viewName + "'.");
        }

        return retrieveListElements(sysId);
    }

    @Override
    public List<FormSectionElementDto> getFormSectionElements(SynchronizationEntity sync, String viewId) {
        String tableName = sync.getSnowObject().getName();

        // Can be null when no sys_ui_form record matches; resolveSectionId then looks the section
        // up by table and view directly. If the view itself is not among the table's sections,
        // resolveFormSysId throws instead.
        String formId = resolveFormId(tableName, viewId);
        String sectionId = resolveSectionId(formId, tableName, viewId);
        List<FormSectionElementDto> elements = retrieveSectionElements(sectionId);
        // Filtering comes first, so the two SysFormsService calls receive only elements whose
        // column belongs to the entity or whose type is a form layout type.
        elements = filterActiveElements(sync, elements, FormSectionElementDto::getColumnName, FormSectionElementDto::getInternalType);
        elements = sysFormsService.fillRelatedTablesData(sync, elements);
        elements = sysFormsService.fillColumnTypes(sync, elements);
        return elements;
    }

    @Override
    public Set<FormColumnLabelDto> getFormColumnLabels(SynchronizationEntity sync) {
        Table table = sncService.findTable(sync.getSnowObject().getName());
        LabelsFromSysDocumentation labelsFromSysDocumentation = new LabelsFromSysDocumentation(languageConfig);
        // Adds sys_documentation labels for the table first and then for each ancestor up to the
        // root, in that order.
        while(table != null) {
            labelsFromSysDocumentation.add(retrieveFormColumnLabels(table.getName()));
            table = table.getParentTable();
        }

        // The type extractor always returns null, so a label is kept only when its column name is
        // one of the entity's columns.
        return new HashSet<>(filterActiveElements(sync, labelsFromSysDocumentation.toFormColumnLabelDto(), FormColumnLabelDto::columnName, e -> null));
    }

    @Override
    public AbstractElementDto getSncObject(SysDataProviderRequest request) {
        // The strategy picks the SncObjectService registered for the entity type, such as table or
        // view.
        SncObjectService sncObjectService = strategy.find(request.type(), SncObjectService.class);
        AbstractSncObject abstractSncObject = sncObjectService.getSncObject(request.tableName());
        if (abstractSncObject instanceof Table table) {
            return buildTableElementDto(table);
        }

        if (abstractSncObject instanceof View view) {
            return buildViewElementDto(view);
        }

        // Any other result, including null, produces null rather than an exception.
        return null;
    }

    /**
     *
     * @param tableName Can be either table name or view name
     * @param type Type of the entity
     * @return Table hierarchies (the table followed by its parents) for the given table. If tableName is a view name,
     *         it returns the hierarchy of each table included in the view.
     */
    private List<List<String>> getTableHierarchies(String tableName, SnowEntityDefinitionType type) {
        SncObjectService sncObjectService = strategy.find(type, SncObjectService.class);

        AbstractSncObject abstractSncObject = sncObjectService.getSncObject(tableName);
        if (abstractSncObject instanceof View view) {
            List<String> names = view.getTablesIncluded().stream().map(TableOfView::getName).toList();
            // Each included table is resolved again with type TABLE and contributes its own
            // hierarchy. Example: a view over tables a and b gives [[a, parents of a...], [b,
            // parents of b...]].
            return names.stream().map(n -> getTableHierarchies(n, SnowEntityDefinitionType.TABLE)).flatMap(Collection::stream).toList();
        }

        if (abstractSncObject instanceof Table table) {
            return List.of(table.getNamesIncludingParents());
        }

        // An unknown name yields no hierarchies, so getChoices then queries with an empty name
        // list.
        return Collections.emptyList();
    }

    private RecordList retrieveTableRecords(GetRecords recordsRequest) {
        String tableName = recordsRequest.getTableName();
        logger.info("Retrieving records from table '{}'", tableName);
        try {
            // The mirror column set is derived from the request's included columns, so both always
            // name the same columns.
            MirrorColumns mirrorColumns = MirrorColumns.of(recordsRequest.getIncludedColumns().stream().map(MirrorColumn::new).toArray(MirrorColumn[]::new));
            RecordList records = sncService.getRecords(recordsRequest, mirrorColumns);
            logger.info("Successfully retrieved records from table '{}', count: {}", tableName, records.size());
            return records;
        } catch (Exception e) {
            logger.info("GetRecords call ended with: {}", ExceptionUtils.getConcatenatedMessages(e));
            throw new LordeTiaException("Retrieving data from table '" + tableName + "' failed.", e);
        }
    }

    private ChoiceList groupChoicesByElement(List<RecordRow> recordRows, ColumnList columns) {
        // One element name without prefix may correspond to several full column names; each full
        // name gets its own ChoiceDto filled with the same choice values.
        Map<String, List<String>> columnNamesWithoutPrefixWithFullName = columns.getColumnsGroupedByNameWithoutPrefix();
        Map<String, ChoiceDto> groupedByElement = new HashMap<>();

        recordRows.forEach(row -> {
            String elementValue = row.getValueOfColumn(ELEMENT_COLUMN);
            List<String> fullColumnNames = columnNamesWithoutPrefixWithFullName.get(elementValue);
            // Choice rows whose element matches no column of the request are ignored.
            if (fullColumnNames == null) {
                return;
            }

            String label = row.getValueOfColumn(LABEL_COLUMN);
            String value = row.getValueOfColumn(VALUE_COLUMN);

            // The display text falls back from label to value to "(unknown option)". The sequence
            // becomes null when it does not parse as an integer.
            ChoiceValue choiceValue = new ChoiceValue(value, StringUtilsExtension.hasText(label) ? label : StringUtilsExtension.hasText(value) ? value : "(unknown option)", NumberUtils.parseIntegerOrGetNull(row.getValueOfColumn(SEQUENCE_COLUMN)));
            fullColumnNames.forEach(fullColumnName -> {
                ChoiceDto choiceDto = groupedByElement.computeIfAbsent(fullColumnName, colName -> {
                    String columnLabel = Optional.ofNullable(columns.findByName(colName)).map(ColumnDto::getColumnLabel).orElse("");
                    // The condition type is fixed by the first choice value seen for that column.
                    // Example: a first value "1" makes the column a numeric select, even if later
                    // values are not numeric.
                    return new ChoiceDto(colName, columnLabel, StringUtilsExtension.isNumeric(choiceValue.value())
                            ? ConditionType.SELECT_QUERY_BUILDER_NUMBER
                            : ConditionType.SELECT_QUERY_BUILDER);
                });

                choiceDto.addChoiceValue(choiceValue);
            });
        });
        return new ChoiceList(groupedByElement.values());
    }
    
    private String findUiListTableId(String tableName, String viewName) {
        // Matches sys_ui_list records by table name and by the title of the referenced view.
        SncEncodedQuery query = new SncEncodedQuery(NAME_QUERY_PARAM + tableName).andAppend(VIEW_TITLE_QUERY_PARAM + viewName);
        GetRecords getRecordsRequest = buildGetRecordsRequest(
                "sys_ui_list",
                query,
                SncColumns.SYS_UI_LIST_SYS_ID_PARENT_USER);
        RecordList recordRows = retrieveTableRecords(getRecordsRequest);

        // Prefer records without user, prefer records without parent
        return recordRows.stream()
                .sorted(emptyUserFirstComparator())
                .sorted(emptyParentFirstComparator())
                .map(r -> r.getValueOfColumn("sys_id"))
                .findFirst()
                .orElse(null);
    }

    private Comparator<RecordRow> emptyParentFirstComparator() {
        // Null parents sort before any value; non-null values follow in natural string order.
        return Comparator.comparing(r -> r.getValueOfColumn(PARENT_COLUMN), Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    private GetRecords buildGetRecordsRequest(String tableName, SncEncodedQuery query, RequestColumns requestColumns) {
        return new GetRecords(
                mirrorDatabases.findPrimaryDatabaseEndpointId(),
                tableName,
                query,
                batchSize.metaDataRecordBatchSize(),
                ReferenceFieldType.SYS_IDS,
                SncReferenceFieldType.SYS_IDS,
                requestColumns.included(),
                requestColumns.excluded(),
                null
        );
    }

    private List<FormListElementDto> retrieveListElements(String sysId) {
        SncEncodedQuery query = new SncEncodedQuery(LIST_ID_QUERY_PARAM + sysId);
        GetRecords getRecordsRequest = buildGetRecordsRequest(
                "sys_ui_list_element",
                query,
                SncColumns.SYS_UI_LIST_ELEMENT_ELEMENT_POSITION);
        RecordList recordRows = retrieveTableRecords(getRecordsRequest);
        return parseFormListElementList(recordRows);
    }

    private List<FormListElementDto> parseFormListElementList(RecordList recordRows) {
        // A non-numeric position makes Integer.parseInt throw NumberFormatException. Elements with
        // equal positions keep the order in which they were retrieved, since the sort is stable.
        return recordRows.stream()
                .map(row -> new FormListElementDto(
                        row.getValueOfColumn(ELEMENT_COLUMN),
                        row.getValueOfColumn(POSITION_COLUMN) != null ? Integer.parseInt(row.getValueOfColumn(POSITION_COLUMN)) : null
                ))
                // elements without a position go last
                .sorted(Comparator.comparing(FormElementDto::getPosition, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }
    /**
     * Only a failure of findUiFormId is turned into null; the IllegalArgumentException from
     * resolveFormSysId propagates to the caller.
     */
    private String resolveFormId(String tableName, String viewId) {
        String formSysId = resolveFormSysId(tableName, viewId);

        try {
            return findUiFormId(tableName, formSysId);
        } catch (IllegalArgumentException e) {
            logger.debug(e.getMessage());
        }

        return null;
    }

    private String resolveFormSysId(String tableName, String viewId) {
        // Returns the view value as stored in sys_ui_section, matched to the caller's view ID
        // without regard to case. That stored value, not the caller's, is then used in the
        // sys_ui_form query.
        return findViewIds(tableName).stream()
                .filter(viewId::equalsIgnoreCase)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to find form ID in sys_ui_section for table '" + tableName + "' and view ID '" + viewId + "'."));
    }

    private String findUiFormId(String tableName, String viewId) {
        SncEncodedQuery query = new SncEncodedQuery(NAME_QUERY_PARAM + tableName).andAppend(VIEW_QUERY_PARAM + viewId);
        GetRecords getRecordsRequest = buildGetRecordsRequest(
                "sys_ui_form",
                query,
                SncColumns.SYS_UI_FORM_SYS_ID);
        RecordList recordRows = retrieveTableRecords(getRecordsRequest);

        // When several forms match, the last retrieved record is used.
        return recordRows.getMaybeLast()
                .map(row -> row.getValueOfColumn("sys_id"))
                .orElseThrow(() -> new IllegalArgumentException("Unable to find form section ID for table '" + tableName + "' and view ID '" + viewId + "'."));
    }

    private List<String> findViewIds(String tableName) {
        SncEncodedQuery query = new SncEncodedQuery(NAME_QUERY_PARAM + tableName);
        GetRecords getRecordsRequest = buildGetRecordsRequest(
                "sys_ui_section",
                query,
                SncColumns.SYS_UI_SECTION_VIEW_USER);
        RecordList recordRows = retrieveTableRecords(getRecordsRequest);

        // Prefer records without user
        return recordRows.stream()
                .sorted(emptyUserFirstComparator())
                .map(r -> r.getValueOfColumn(VIEW_COLUMN))
                .toList();
    }

    private Comparator<RecordRow> emptyUserFirstComparator() {
        // Same null-first ordering as the parent comparator, applied to the user column.
        return Comparator.comparing(r -> r.getValueOfColumn(USER_COLUMN), Comparator.nullsFirst(Comparator.naturalOrder()));
    }

    private String resolveSectionId(String formId, String tableName, String viewId) {
        if (formId == null) {
            return findSectionId(tableName, viewId);
        }

        try {
            // Position 0 selects the form's first section.
            return findFormSectionId(formId, 0);
        } catch (IllegalArgumentException e) {
            logger.debug("Form section not found: {}", e.getMessage());
            // When the form has no section at position 0, falls back to the section found directly
            // by table and view.
            return findSectionId(tableName, viewId);
        }
    }

    private String findFormSectionId(String uiFormId, int position) {
        SncEncodedQuery query = new SncEncodedQuery(SYS_UI_FORM_PARAM + uiFormId).andAppend(POSITION_PARAM + position);
        GetRecords getRecordsRequest = buildGetRecordsRequest(
                "sys_ui_form_section",
                query,
                SncColumns.SYS_UI_FORM_SECTION_SYS_UI_SECTION);
        RecordList recordRows = retrieveTableRecords(getRecordsRequest);

        return recordRows.getMaybeLast()
                .map(row -> row.getValueOfColumn(SYS_UI_SECTION_COLUMN))
                .orElseThrow(() -> new IllegalArgumentException("Unable to find form section ID ui form ID '" + uiFormId + "' and position '" + position + "'."));
    }

    private String findSectionId(String tableName, String viewId) {
        SncEncodedQuery query = new SncEncodedQuery(NAME_QUERY_PARAM + tableName).andAppend(VIEW_QUERY_PARAM + viewId);
        GetRecords getRecordsRequest = buildGetRecordsRequest(
                "sys_ui_section",
                query,
                SncColumns.SYS_UI_SECTION_ONLY_SYS_ID);
        RecordList recordRows = retrieveTableRecords(getRecordsRequest);

        // As with forms, the last matching sys_ui_section record is used.
        return recordRows.getMaybeLast()
                .map(row -> row.getValueOfColumn("sys_id"))
                .orElseThrow(() -> new IllegalArgumentException("Unable to find section ID in sys_ui_section for table '" + tableName + "' and view ID '" + viewId + "'."));
    }

    private List<FormSectionElementDto> retrieveSectionElements(String sectionId) {
        SncEncodedQuery query = new SncEncodedQuery(SYS_UI_SECTION_QUERY_PARAM + sectionId);
        GetRecords getRecordsRequest = buildGetRecordsRequest(
                "sys_ui_element",
                query,
                SncColumns.SYS_UI_ELEMENT_ELEMENT_POSITION_TYPE);
        RecordList recordRows = retrieveTableRecords(getRecordsRequest);
        return parseFormSectionElementList(recordRows);
    }

    private List<FormSectionElementDto> parseFormSectionElementList(RecordList recordRows) {
        // Same parsing and ordering rules as list elements, plus the element type, which later
        // decides whether a layout element survives filtering.
        return recordRows.stream()
                .map(row -> new FormSectionElementDto(
                        row.getValueOfColumn(ELEMENT_COLUMN),
                        row.getValueOfColumn(POSITION_COLUMN) != null ? Integer.parseInt(row.getValueOfColumn(POSITION_COLUMN)) : null,
                        row.getValueOfColumn(TYPE_COLUMN)
                ))
                // elements without a position go last
                .sorted(Comparator.comparing(FormElementDto::getPosition, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    private <T> List<T> filterActiveElements(SynchronizationEntity sync, Collection<T> elements, Function<T, String> columnNameExtractor, Function<T, String> internalTypeExtractor) {
        // Fetches the entity's current description for every call, so the active set reflects the
        // table or view as it is now. Example: an element "caller_id" is kept only if the entity
        // has a column named "caller_id", unless its type is a layout type.
        AbstractElementDto abstractElementDto = this.getSncObject(SysDataProviderRequest.fromSync(sync, true));
        Set<String> activeColumnNames = abstractElementDto.getColumns().stream().map(ColumnDto::getName).collect(Collectors.toSet());
        return elements.stream()
                .filter(e -> isActive(activeColumnNames, columnNameExtractor.apply(e)) || isFormLayoutType(internalTypeExtractor.apply(e)))
                .toList();
    }

    private boolean isActive(Set<String> activeColumnNames, String columnName) {
        return activeColumnNames.contains(columnName);
    }

    private boolean isFormLayoutType(String type) {
        // A null type never counts as a layout type, so untyped elements depend on their column
        // name alone.
        return type != null && FormSectionElementDto.FORM_LAYOUT_TYPES.contains(type);
    }

    private RecordList retrieveFormColumnLabels(String tableName) {
        SncEncodedQuery query = new SncEncodedQuery(NAME_QUERY_PARAM + tableName);
        GetRecords getRecordsRequest = buildGetRecordsRequest(
                "sys_documentation",
                query,
                SncColumns.SYS_DOCUMENTATION_ELEMENT_LANGUAGE_LABEL);
        return retrieveTableRecords(getRecordsRequest);
    }

    private TableElementDto buildTableElementDto(Table table) {
        if (table == null) {
            return null;
        }

        TableElementDto dto = new TableElementDto();
        dto.setName(table.getName());
        dto.setColumns(table.getAllColumns().toColumnList());
        // Dictionary overrides are fetched on each table build and passed in so the display value
        // column honours them.
        DictionaryOverrides overrides = sncService.getDisplayValuesFromDictionaryEntryOverrides();
        TableColumn displayValueColumn = table.getDisplayValueColumn(overrides);
        // Tables without a display value column leave that property unset.
        if (displayValueColumn != null) {
            dto.setDisplayValueColumn(displayValueColumn.toColumnDto());
        }

        return dto;
    }

    private ViewElementDto buildViewElementDto(View view) {
        ViewElementDto dto = new ViewElementDto();
        dto.setColumns(view.getAllColumns().toColumnList());
        // Each included table is described through getSncObject as a TABLE, so views carry full
        // table descriptions of their members. A null result passes the cast and stays in the
        // list.
        dto.setTablesIncluded(view.getTablesIncluded().stream()
                .map(t -> this.getSncObject(SysDataProviderRequest.fromNameAndType(t.getName(), SnowEntityDefinitionType.TABLE, true)))
                .map(TableElementDto.class::cast)
                .toList());

        return dto;
    }
}

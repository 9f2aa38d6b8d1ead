/*
 * Supplies JSON under /ajax for a client-side condition filter builder: condition entries
 * (fields), condition types, operators, date values, the selectable values for one entry, and
 * conversion between a JSON condition tree and an encoded query string. Each entry or value
 * request names a ConditionEntryGroup. Static groups are answered from fixed enum lists, mirror
 * database aliases and tag names. Other groups resolve a SysDataProviderRequest from a
 * synchronization id or from a table name and type, then read columns through SysDataProvider and
 * choice lists through SysChoiceService. Enum lists go through LocalizationHelper first and are
 * then written to a JSON string by a mapper built per call with the given serializer. If
 * serialization fails, the literal text "ERROR" is returned.
 */
package com.lordeTia.web.ajax;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionEntryGroup;
import com.lordeTia.dao.filter.ConditionEntrySerializer;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionOperatorSerializer;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.ConditionTypeDateValue;
import com.lordeTia.dao.filter.ConditionTypeDueDateValue;
import com.lordeTia.dao.filter.ConditionTypeSerializer;
import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.dao.filter.LocalizedEnumSerializer;
import com.lordeTia.dao.filter.SynchronizationState;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.SelectFilterEntry;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.TagEntity;
import com.lordeTia.dto.AbstractElementDto;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.ChoiceValue;
import com.lordeTia.dto.ColumnDto;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.TagService;
import com.lordeTia.service.synchronization.settings.SysChoiceService;
import com.lordeTia.service.synchronization.settings.SysChoiceUnavailableException;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.service.sysuimetadata.SysDataProvider;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;
import com.lordeTia.util.LocalizationHelper;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.web.filter.SncEncodedQueryBuilder;
import com.lordeTia.web.filter.SynchronizationConditionEntrySorter;
import com.lordeTia.web.filter.dto.ConditionContextDto;
import com.lordeTia.web.filter.dto.ConditionEntriesRequestDto;
import com.lordeTia.web.filter.dto.ConditionValuesRequestDto;
import com.lordeTia.web.filter.query.EncodedQueryConverter;
import com.lordeTia.web.settings.form.YesNoEnum;
import com.lordeTia.web.synchronization.filter.SynchronizationStatus;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;

@Controller
@RequestMapping(value = "/ajax", produces = MediaType.APPLICATION_JSON_VALUE)
public class SynchronizationFilterController {

    private static final Logger logger = LoggerFactory.getLogger(SynchronizationFilterController.class);

    @Autowired
    private LocalizationHelper localizationHelper;
    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private TagService tagService;

    @Autowired
    private SysChoiceService sysChoiceService;
    @Autowired
    private SncEncodedQueryBuilder sncEncodedQueryBuilder;
    @Autowired
    private EncodedQueryConverter queryConverter;
    /**
     * The qualifier selects the "switchingSysMetadataSource" bean among the SysDataProvider
     * candidates; getAllColumns reads table definitions from it.
     */
    @Autowired
    @Qualifier("switchingSysMetadataSource")
    private SysDataProvider sysDataProvider;
    @Autowired
    private SynchronizationService synchronizationService;
    @Autowired
    private SynchronizationConditionEntrySorter conditionEntrySorter;

    /**
     * A static group returns its enum entries serialized by ConditionEntrySerializer. Any other
     * group lists the table's labelled columns, reduced to the synchronization's columns when one
     * is given. Each column gets a unique label and a condition type, and the result is written as
     * SelectFilterEntry JSON ordered by label, then name.
     */
    @PostMapping("/synchronization/conditionEntries")
    public @ResponseBody Object getAllConditionEntries(@RequestBody ConditionEntriesRequestDto dto) {
        // Enum.valueOf throws IllegalArgumentException for a group name it does not know, so an
        // unexpected group fails before any lookup.
        ConditionEntryGroup group = ConditionEntryGroup.valueOf(dto.conditionEntryGroup());

        if (group.isStatic()) {
            var entries = resolveStaticEntries(group);
            return createLocJsonResponse(entries, new ConditionEntrySerializer(ConditionEntry.class));
        }

        SysDataProviderRequest request = getSysDataProviderRequest(dto);

        var columns = getAllColumns(request);
        // Labels are made unique over the whole filtered column list before sorting, so duplicates
        // are found across all columns and not only among neighbours.
        Map<String, String> columnNameToLabel = buildUniqueLabels(columns);
        List<SelectFilterEntry> selectFilterEntryList = buildSelectFilterEntries(columns, columnNameToLabel);

        return createSelectFilterEntryJsonResponse(selectFilterEntryList);
    }

    @PostMapping("/synchronization/conditionTypes")
    public @ResponseBody Object getAllConditionTypes() {
        localizationHelper.localizedEnum(ConditionOperator.ALL_LOCALIZED_ENUM);
        // ImmutableList.copyOf keeps the declaration order of ConditionType.values() for
        // ConditionTypeSerializer; this list gets no localizedEnum call of its own.
        return createJsonResponseInternal(ImmutableList.copyOf(ConditionType.values()), new ConditionTypeSerializer(ConditionType.class));
    }

    @PostMapping("/synchronization/conditionOperators")
    public @ResponseBody Object getAllConditionOperators() {
        return createLocJsonResponse(ConditionOperator.ALL_LOCALIZED_ENUM, new ConditionOperatorSerializer(ConditionOperator.class));
    }

    /**
     * Static groups are answered by handleStaticConditionValues. For other groups, the choices
     * come from SysChoiceService, either all of them for the table or a single same-type choice.
     * Only choices whose element equals conditionEntry are kept, and each of their values becomes
     * one SelectFilterEntry carrying the choice's type.
     */
    @PostMapping("/synchronization/conditionValues")
    public @ResponseBody Object getAllConditionValues(@RequestBody ConditionValuesRequestDto dto) {

        ConditionEntryGroup ceg = ConditionEntryGroup.valueOf(dto.conditionEntryGroup());
        String conditionEntry = dto.conditionEntry();

        if (ceg.isStatic()) {
            return handleStaticConditionValues(conditionEntry, ceg);
        }

        SysDataProviderRequest request = getSysDataProviderRequest(dto);

        List<ChoiceDto> choices;
        // In the same-or-different case, the entry's own choice is looked up and a single
        // ChoiceDto of the same type is built from it. That ChoiceDto still passes the element
        // filter below, so it yields values only if its element equals conditionEntry.
        if (dto.sameOrDifferent()) {
            ChoiceDto choice = sysChoiceService.getChoice(request, conditionEntry);
            choices = Collections.singletonList(sysChoiceService.getSameTypeChoices(request, choice));
        } else {
            choices = sysChoiceService.getChoices(request);
        }

        List<SelectFilterEntry> selectFilterEntryList = choices.stream()
                .filter(choice -> isMatchingCondition(choice, conditionEntry))
                .flatMap(this::mapChoiceValuesToSelectFilterEntries).toList();

        return createSelectFilterEntryJsonResponse(selectFilterEntryList);
    }

    @PostMapping("/synchronization/conditionTypeDateValues")
    public @ResponseBody Object getAllConditionTypeDateValues() {
        return createLocJsonResponse(ConditionTypeDateValue.ALL_LOCALIZED_ENUM, new LocalizedEnumSerializer(ConditionTypeDateValue.class));
    }

    /**
     * The body must hold a nested map under "encodedQuery" and strings under "tableName" and
     * "sncObjectType"; another shape fails the casts with ClassCastException. The IOException from
     * the builder is rethrown wrapped in LordeTiaException, which this method does not declare.
     */
    @PostMapping("/synchronization/encodedQuery")
    public @ResponseBody Object getEncodedQuery(@RequestBody Map<String, Object> requestBody) {
        Map<String, Object> query = (Map<String, Object>) requestBody.get("encodedQuery");
        String tableName = (String) requestBody.get("tableName");
        SnowEntityDefinitionType type = SnowEntityDefinitionType.valueOfByCodeCaseIgnoring((String) requestBody.get("sncObjectType"));
        try {
            return sncEncodedQueryBuilder.buildQuery(query, tableName, type);
        } catch (IOException e) {
            throw new LordeTiaException(e);
        }
    }

    /**
     * The converter gets a no-argument callback that sets status 400 whenever it is invoked, and
     * its return value is still sent as the body. Any exception sets status 500 instead.
     */
    @PostMapping("/synchronization/encodedQueryToJson")
    public @ResponseBody Object getEncodedQueryToJson(@RequestBody Map<String, Object> requestBody, HttpServletResponse response) {
        try {
            return queryConverter.rawQueryToJson(
                    (String) requestBody.get("encodedQuery"),
                    (String) requestBody.get("tableName"),
                    SnowEntityDefinitionType.valueOfByCodeCaseIgnoring((String) requestBody.get("sncObjectType")),
                    () -> response.setStatus(HttpServletResponse.SC_BAD_REQUEST));
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // The empty default keeps the messages of other exceptions out of the body. The
            // message is exposed only when ExceptionUtils finds a SysChoiceUnavailableException in
            // e.
            String error = "";
            if (ExceptionUtils.containsExceptionOfType(e, SysChoiceUnavailableException.class)) {
                error = e.getMessage();
            }
            return Map.of("error", error);
        }
    }

    /**
     * SYNCHRONIZATION entries depend on the configured mirror databases, and the two history
     * groups use their own entries; both are localized and sorted. The bulk query builder and data
     * viewer groups return their entries as defined, unsorted. Any other group falls back to
     * ConditionEntry.ALL.
     */
    private ImmutableList<? extends LocalizedEnum> resolveStaticEntries(ConditionEntryGroup group) {
        return switch (group) {
            case SYNCHRONIZATION              -> localizeAndSort(resolveSynchronizationEntries());
            case SYNCHRONIZATION_HISTORY,
                 SYNCHRONIZATION_FULL_HISTORY -> localizeAndSort(group.getEntries());
            case QUERY_BUILDER_BULK           -> ConditionEntryGroup.QUERY_BUILDER_BULK.getEntries();
            case DATA_VIEWER                  -> ConditionEntryGroup.DATA_VIEWER.getEntries();
            case DATA_VIEWER_ATTACHMENT       -> ConditionEntryGroup.DATA_VIEWER_ATTACHMENT.getEntries();
            default                           -> ConditionEntry.ALL;
        };
    }

    /**
     * Takes the union over all mirror databases. A database-backed mirror contributes the full
     * SYNCHRONIZATION entries, and any other mirror contributes the folder entries. The HashSet
     * removes entries shared by several mirrors but loses order, which the caller restores by
     * sorting. With no mirror databases the list is empty.
     */
    private ImmutableList<ConditionEntry> resolveSynchronizationEntries() {
        Set<ConditionEntry> result = new HashSet<>();
        mirrorDatabases.forEach(mirrorDatabase -> {
            MirrorDbConfiguration cfg = mirrorDatabase.getMirrorDbConfiguration();
            if (cfg.usesDatabase()) {
                result.addAll(ConditionEntryGroup.SYNCHRONIZATION.getEntries());
            } else {
                result.addAll(ConditionEntryGroup.SYNCHRONIZATION.getEntriesFolders());
            }
        });
        return ImmutableList.copyOf(result);
    }

    /**
     * Localization runs before sorting, so the sorter receives entries already passed through
     * localizedEnum.
     */
    private ImmutableList<ConditionEntry> localizeAndSort(ImmutableList<ConditionEntry> entries) {
        localizationHelper.localizedEnum(entries);
        return conditionEntrySorter.sort(entries);
    }

    /**
     * The visibility predicate accepts every column unless restriction applies. Columns are then
     * filtered in two steps: unlabelled ones first, then the predicate.
     */
    private ColumnList getAllColumns(SysDataProviderRequest request) {

        AbstractElementDto abstractElementDto = sysDataProvider.getSncObject(request);
        Predicate<ColumnDto> isColumnVisibleInSynchronization = column -> true;

        // Restriction needs both a sync id and showAllServiceNowColumns false. For example, syncId
        // 5 with false keeps only the synchronized columns, while syncId 5 with true or no syncId
        // keeps all columns.
        boolean restrictToSynchronizedColumns = request.syncId() != null && !request.showAllServiceNowColumns();
        if (restrictToSynchronizedColumns) {
            SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(request.syncId());
            Set<String> syncColumnNames = sync.getSnowObject().getAllColumns().stream()
                    .map(SnowColumnEntity::getName).collect(Collectors.toSet());
            isColumnVisibleInSynchronization = column -> syncColumnNames.contains(column.getName());
        }

        return new ColumnList(abstractElementDto.getColumns().stream()
                .filter(columnDto -> {
                    // Columns without a label are dropped with a warning because later steps use
                    // the label as a key. Collectors.groupingBy in buildUniqueLabels throws
                    // NullPointerException on a null key, and the label comparator in
                    // buildSelectFilterEntries would fail on null as well.
                    boolean hasLabel = columnDto.getColumnLabel() != null;
                    if (!hasLabel) {
                        logger.warn("Column has no label: table={}, id={}, name={}",
                                request.tableName(),
                                columnDto.getColumnIdentifier(),
                                columnDto.getName());
                    }
                    return hasLabel;
                })
                .filter(isColumnVisibleInSynchronization).toList());
    }


    /**
     * Groups columns by label. A label used by one column is kept as is, and a shared label gets
     * the column name appended. For example, "caller" and "opened_by" both labelled "User" become
     * "User (caller)" and "User (opened_by)", while a lone "state" labelled "State" stays "State".
     * The map is keyed by column name, so two columns with the same name leave one entry, the last
     * one written.
     */
    private Map<String, String> buildUniqueLabels(ColumnList columns) {
        Map<String, ColumnList> labelGroups = columns.stream()
                .collect(Collectors.groupingBy(
                        ColumnDto::getColumnLabel,
                        Collectors.toCollection(ColumnList::new)
                ));

        Map<String, String> columnNameToLabel = new HashMap<>();
        labelGroups.forEach((label, columnList) -> {
            if (columnList.size() == 1) {
                ColumnDto column = columnList.getFirst();
                columnNameToLabel.put(column.getName(), label);
            } else {
                for (ColumnDto column : columnList) {
                    columnNameToLabel.put(column.getName(), label + " (" + column.getName() + ")");
                }
            }
        });
        return columnNameToLabel;
    }

    /**
     * Sorting uses the raw label, then the name, so columns sharing a label appear together in
     * name order, matching their suffixed labels. SysChoiceService decides each column's condition
     * type.
     */
    private List<SelectFilterEntry> buildSelectFilterEntries(ColumnList columns, Map<String, String> columnNameToLabel) {
        return columns.stream()
                .sorted(Comparator.comparing(ColumnDto::getColumnLabel).thenComparing(ColumnDto::getName))
                .map(column -> new SelectFilterEntry(column.getName(), columnNameToLabel.get(column.getName()), sysChoiceService.getConditionType(column)))
                .toList();
    }

    /**
     * localizedEnum is called on the items before serialization, so the serializer sees them after
     * localization.
     */
    private Object createLocJsonResponse(ImmutableList<? extends LocalizedEnum> enumItems, StdSerializer<?> serializer) {
        localizationHelper.localizedEnum(enumItems);
        return createJsonResponseInternal(enumItems, serializer);
    }

    /**
     * ImmutableList.copyOf rejects null elements, so every array passed here must be free of
     * nulls.
     */
    private Object createLocJsonResponse(LocalizedEnum[] enumItems, StdSerializer<?> serializer) {
        return createLocJsonResponse(ImmutableList.copyOf(enumItems), serializer);
    }

    /**
     * A new JsonMapper is built on each call with a module holding only the given serializer, so
     * serializers never leak between responses. A JacksonException is not thrown on; the body
     * becomes the plain string "ERROR".
     */
    private Object createJsonResponseInternal(Iterable<?> enumItems, StdSerializer<?> serializer) {
        JsonMapper mapper = ObjectMapperFactory.getObjectMapper(builder -> {
            SimpleModule module = new SimpleModule();
            module.addSerializer(serializer);
            builder.addModule(module);
        });
        String result;
        try {
            result = mapper.writeValueAsString(enumItems);
        } catch (JacksonException e) {
            result = "ERROR";
        }
        return result;
    }

    /**
     * The default mapper is used without a custom serializer, so SelectFilterEntry is written by
     * its own Jackson mapping; failures also yield "ERROR".
     */
    private Object createSelectFilterEntryJsonResponse(List<SelectFilterEntry> items) {
        try {
            return ObjectMapperFactory.getObjectMapper().writeValueAsString(items);
        } catch (JacksonException e) {
            return "ERROR";
        }
    }

    /**
     * Each mirror database alias serves as both value and label, with type SELECT.
     */
    private List<SelectFilterEntry> getMirrorDatabasesAsSelectFilterEntries() {
        return mirrorDatabases.getAllMirrorDbInfos().stream()
                .map(MirrorDbInfo::alias)
                .map(alias -> new SelectFilterEntry(alias, alias, ConditionType.SELECT))
                .toList();
    }

    /**
     * Tag names serve as both value and label, with type SELECT, in the order loadAll returns
     * them.
     */
    private List<SelectFilterEntry> getTagsAsSelectFilterEntries() {
        return tagService.loadAll().stream()
                .map(TagEntity::getName)
                .map(name -> new SelectFilterEntry(name, name, ConditionType.SELECT))
                .toList();
    }

    /**
     * The synchronization context wins when present. If its id finds no synchronization, the table
     * context is tried next. For example, an id of a removed synchronization plus a table name
     * still yields a table-based request. With neither context, IllegalArgumentException is
     * thrown.
     */
    private SysDataProviderRequest getSysDataProviderRequest(ConditionContextDto dto) {
        if (dto.hasSyncContext()) {
            SynchronizationEntity synchronization = synchronizationService.findSynchronization(dto.syncId());
            if (synchronization != null) {
                return SysDataProviderRequest.fromSync(synchronization, dto.showAllServiceNowColumns());
            }
        }
        if (dto.hasTableContext()) {
            return SysDataProviderRequest.fromNameAndType(
                    dto.tableName(),
                    SnowEntityDefinitionType.valueOfByCodeCaseIgnoring(dto.sncObjectType()),
                    dto.showAllServiceNowColumns());
        }
        throw new IllegalArgumentException("Unable to resolve SysDataProviderRequest: no valid context provided");
    }

    /**
     * Zjistí, zda {@link ChoiceDto} patří k dané podmínce.
     *
     * @param choice        podmínka,jejiz hodnoty se vyhledavaji
     * @param conditionName nazev podmínky
     * @return true, pokud element podmínky odpovídá názvu podmínky
     */
    private boolean isMatchingCondition(ChoiceDto choice, String conditionName) {
        // choice.getElement() must be non-null; a null conditionName matches nothing.
        return choice.getElement().equals(conditionName);
    }

    /**
     * Namapuje hodnoty {@link ChoiceValue} na {@link SelectFilterEntry}
     *
     * @param choiceDto {@link ChoiceDto} ze ktereho tahame hodnoty
     * @return {@link Stream} objektů {@link SelectFilterEntry}
     */
    private Stream<SelectFilterEntry> mapChoiceValuesToSelectFilterEntries(ChoiceDto choiceDto) {
        return choiceDto.getChoiceValues().stream()
                .map(choiceValue -> prepareSelectFilterEntry(choiceDto, choiceValue));
    }

    /**
     * Value and label come from the choice value, but the condition type comes from the parent
     * choice, so all values of one choice share its type.
     */
    private SelectFilterEntry prepareSelectFilterEntry(ChoiceDto choiceDto, ChoiceValue choiceValue) {
        return new SelectFilterEntry(choiceValue.value(), choiceValue.label(), choiceDto.getType());
    }

    /**
     * Tests the entry name against each known column name in turn, and the first match decides the
     * value list. Most matches return localized enum values. Mirror databases and tags are read at
     * request time and written as SelectFilterEntry JSON.
     */
    private Object handleStaticConditionValues(String conditionEntry, ConditionEntryGroup ceg) {
        if (ConditionEntry.STATUS.matchesColumnName(conditionEntry)) {
            // Status values depend on the group: the full SynchronizationStatus list for
            // SYNCHRONIZATION, and the history subset for every other static group.
            if (ceg == ConditionEntryGroup.SYNCHRONIZATION) {
                return createLocJsonResponse(SynchronizationStatus.values(), new LocalizedEnumSerializer(SynchronizationStatus.class));
            } else {
                return createLocJsonResponse(SynchronizationStatus.getHistoryValues(), new LocalizedEnumSerializer(SynchronizationStatus.class));
            }
        } else if (ConditionEntry.ENABLED.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(SynchronizationState.values(), new LocalizedEnumSerializer(SynchronizationState.class));
        } else if (ConditionEntry.REFERENCE_FIELD_TYPE.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(ReferenceFieldType.values(), new LocalizedEnumSerializer(ReferenceFieldType.class));
        } else if (ConditionEntry.DELETE_TYPE.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(DeleteType.values(), new LocalizedEnumSerializer(DeleteType.class));
        } else if (ConditionEntry.INCLUDE_INHERITED_COLUMNS.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(YesNoEnum.values(), new LocalizedEnumSerializer(YesNoEnum.class));
        } else if (ConditionEntry.AUTO_SCHEMA_UPDATE.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(AutoSchemaUpdate.values(), new LocalizedEnumSerializer(AutoSchemaUpdate.class));
        } else if (ConditionEntry.SYNCHRONIZATION_TYPE.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(SnowEntityDefinitionType.values(), new LocalizedEnumSerializer(SnowEntityDefinitionType.class));
        } else if (ConditionEntry.SYNCHRONIZATION_INTERVAL.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(SchedulerDefinitionType.values(), new LocalizedEnumSerializer(SchedulerDefinitionType.class));
        } else if (ConditionEntry.EXECUTION_TYPE.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(LoadExecutionType.getExecutionTypesForFilter(), new LocalizedEnumSerializer(LoadExecutionType.class));
        } else if (ConditionEntry.PRIORITY.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(SchedulerPriority.values(), new LocalizedEnumSerializer(SchedulerPriority.class));
        } else if (ConditionEntry.MIRROR_DATABASE.matchesColumnName(conditionEntry)) {
            return createSelectFilterEntryJsonResponse(getMirrorDatabasesAsSelectFilterEntries());
        } else if (ConditionEntry.TAG.matchesColumnName(conditionEntry)) {
            return createSelectFilterEntryJsonResponse(getTagsAsSelectFilterEntries());
        } else if (ConditionEntry.WORKFLOW.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(Workflow.values(), new LocalizedEnumSerializer(Workflow.class));
        } else if (ConditionEntry.DISPLAY_VALUES.matchesColumnName(conditionEntry) ||
                   ConditionEntry.ATTACHMENTS.matchesColumnName(conditionEntry) ||
                   ConditionEntry.TABLE.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(YesNoEnum.values(), new LocalizedEnumSerializer(YesNoEnum.class));
        } else if (ConditionEntry.UPDATED_ON_QUERY_BUILDER.matchesColumnName(conditionEntry) ||
                   ConditionEntry.CREATED_ON_QUERY_BUILDER.matchesColumnName(conditionEntry)) {
            return createLocJsonResponse(ConditionTypeDueDateValue.values(), new LocalizedEnumSerializer(ConditionTypeDueDateValue.class));
        } else {
            // An entry name that matches none of the branches ends the request with
            // LordeTiaException naming that entry.
            throw new LordeTiaException("Not exist ConditionEntry with column name: " + conditionEntry);
        }
    }
}

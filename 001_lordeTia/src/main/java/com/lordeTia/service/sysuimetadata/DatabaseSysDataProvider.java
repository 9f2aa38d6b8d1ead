/*
 * Answers UI metadata requests from stored snow objects and synchronizations: choice lists for
 * columns, form elements and labels, and a table or view description for a named object. Most
 * lookups start from snowObjectService.findByName, which returns a list for one name, so results
 * are flattened across every entity it returns. View descriptions recurse: the synchronizations of
 * a view's tables are found and each is fed back through the same lookup that served the view. The
 * entry points that query snow objects run in read-only transactions.
 */
package com.lordeTia.service.sysuimetadata;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationFilterHelper;
import com.lordeTia.domain.snow.SnowArchiveEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.AbstractElementDto;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.ChoiceList;
import com.lordeTia.dto.ChoiceValue;
import com.lordeTia.dto.ChoiceValueMapper;
import com.lordeTia.dto.ColumnDto;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.FormElementMapper;
import com.lordeTia.dto.FormListElementDto;
import com.lordeTia.dto.FormSectionElementDto;
import com.lordeTia.dto.TableElementDto;
import com.lordeTia.dto.ViewElementDto;
import com.lordeTia.service.SnowObjectService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.settings.SysFormsService;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Component
public class DatabaseSysDataProvider implements SysDataProvider {

    @Autowired
    private SnowObjectService snowObjectService;

    @Autowired
    private SynchronizationService synchronizationService;

    @Autowired
    private SysFormsService sysFormsService;

    @Override
    @Transactional(readOnly = true)
    public ChoiceList getChoices(SysDataProviderRequest request, ColumnList tableColumns) {
        // Every entity sharing the requested table name contributes its own choices, so one column
        // can appear once per matching entity in the flattened result.
        List<SnowObjectEntity> snowObjectEntityList = snowObjectService.findByName(request.tableName());
        return snowObjectEntityList
                .stream()
                .map(snowObjectEntity -> createChoiceList(tableColumns, snowObjectEntity))
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(ChoiceList::new));
    }

    @Override
    public List<FormListElementDto> getFormListElements(SynchronizationEntity sync, String viewName) {
        // Form list elements come straight from the synchronization's stored entities, mapped to
        // DTOs; viewName takes no part in the result.
        return FormElementMapper.toDtoList(sync.getFormListElementEntities());
    }

    @Override
    public List<FormSectionElementDto> getFormSectionElements(SynchronizationEntity sync, String viewId) {
        List<FormSectionElementDto> elements = FormElementMapper
                .toDtoList(sync.getFormSectionElementEntities());
        // Related-table data is filled before column types, and each step's returned list feeds
        // the next, so the returned list rather than the earlier one must be kept.
        elements = sysFormsService.fillRelatedTablesData(sync, elements);
        return sysFormsService.fillColumnTypes(sync, elements);
    }

    @Override
    @Transactional(readOnly = true)
    public Set<FormColumnLabelDto> getFormColumnLabels(SynchronizationEntity sync) {
        // Labels are gathered from every entity carrying the synchronization object's name and
        // merged into one set.
        List<SnowObjectEntity> snowObjectEntityList = snowObjectService.findByName(sync.getSnowObject().getName());
        return snowObjectEntityList.stream()
                .map(this::createFormColumnLabels)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    @Override
    @Transactional(readOnly = true)
    public AbstractElementDto getSncObject(SysDataProviderRequest request) {
        // Delegates to the private lookup, which buildViewElementDto also calls for each table
        // included in a view.
        return getSncObjectInternal(request);
    }

    private AbstractElementDto getSncObjectInternal(SysDataProviderRequest request) {
        // Picks the first entity with this name whose type equals the requested type and, when a
        // syncId is given, whose synchronization has that id; with no syncId any synchronization
        // matches, and no match yields null.
        return snowObjectService.findByName(request.tableName()).stream()
                .filter(obj -> request.type().equals(obj.getType()) &&
                        (request.syncId() == null || request.syncId()
                                .equals(synchronizationService.findBySnowObjectId(obj.getId()).getId())))
                .findFirst()
                .map(obj -> {
                    // Tables and archives share the table description and views get a view
                    // description; any other entity type maps to null, which Optional.map turns
                    // into an empty result and so into null.
                    if (obj instanceof SnowTableEntity || obj instanceof SnowArchiveEntity) {
                        return (AbstractElementDto) buildTableElementDto(obj);
                    } else if (obj instanceof SnowViewEntity view) {
                        return (AbstractElementDto) buildViewElementDto(view);
                    }
                    return null;
                })
                .orElse(null);
    }

    private ChoiceList createChoiceList(ColumnList columns, SnowObjectEntity snowObjectEntity) {
        return columns.stream()
                .map(column -> createChoiceDto(column, snowObjectEntity))
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ChoiceList::new));
    }

    /**
     * Returns a choice only when the entity has a column with the requested name and that column
     * holds at least one stored choice value; otherwise null, which createChoiceList filters out.
     */
    private ChoiceDto createChoiceDto(ColumnDto column, SnowObjectEntity entity) {
        SnowColumnEntity snowColumnEntity = entity.getAllColumns().findByName(column.getName());
        if (snowColumnEntity != null && !CollectionUtils.isEmpty(snowColumnEntity.getChoiceValues())) {
            List<ChoiceValue> choiceValues = ChoiceValueMapper.toDtoList(snowColumnEntity.getChoiceValues());
            ConditionType conditionType = resolveChoiceConditionType(choiceValues);
            ChoiceDto choiceDto = new ChoiceDto(snowColumnEntity.getName(), snowColumnEntity.getColumnLabel(), conditionType);
            choiceDto.setChoiceValues(choiceValues);
            return choiceDto;
        }
        return null;
    }

    /**
     * If isNumeric accepts every value the column gets SELECT_QUERY_BUILDER_NUMBER; a single
     * rejected value switches the whole column to SELECT_QUERY_BUILDER.
     */
    private ConditionType resolveChoiceConditionType(List<ChoiceValue> choiceValues) {
        return choiceValues.stream()
                .allMatch(choiceValue -> StringUtilsExtension.isNumeric(choiceValue.value())) ?
                ConditionType.SELECT_QUERY_BUILDER_NUMBER :
                ConditionType.SELECT_QUERY_BUILDER;
    }

    /**
     * Each column of the entity becomes a name-and-label pair, and the set drops pairs that
     * compare equal.
     */
    private Set<FormColumnLabelDto> createFormColumnLabels(SnowObjectEntity entity) {
        return entity.getAllColumns()
                .stream()
                .map(column -> new FormColumnLabelDto(column.getName(), column.getColumnLabel()))
                .collect(Collectors.toSet());
    }

    /**
     * The display value column is taken from the same column list the DTO carries, and the name is
     * set here, which the view description does not do.
     */
    private TableElementDto buildTableElementDto(SnowObjectEntity entity) {
        if (entity == null) {
            return null;
        }
        TableElementDto dto = new TableElementDto();
        dto.setName(entity.getName());
        dto.setColumns(entity.getAllColumns().toColumnList());
        ColumnDto displayValueColumn = entity.getAllColumns().toColumnList().getDisplayValueColumn();
        dto.setDisplayValueColumn(displayValueColumn);
        return dto;
    }

    private ViewElementDto buildViewElementDto(SnowViewEntity view) {
        ViewElementDto dto = new ViewElementDto();
        dto.setColumns(view.getAllColumns().toColumnList());
        List<SynchronizationEntity> includedSyncs = getSyncs(view);
        // Each synchronization is resolved through the shared lookup; anything that does not come
        // back as a table description, including null, is dropped.
        dto.setTablesIncluded(includedSyncs.stream()
                .map(sync -> getSncObjectInternal(SysDataProviderRequest.fromSync(sync, false)))
                .filter(TableElementDto.class::isInstance)
                .map(TableElementDto.class::cast)
                .toList());
        return dto;
    }

    /**
     * Finds synchronizations through one OR group holding a name condition built from the view's
     * table names, with duplicate names removed by the immutable set.
     */
    private List<SynchronizationEntity> getSyncs(SnowViewEntity view) {
        ImmutableSet<String> tableNames = view.getTables().stream()
                .map(SnowObjectEntity::getName)
                .collect(ImmutableSet.toImmutableSet());

        LordeTiaFilter filter = new LordeTiaFilter(null);
        filter.setFilterConditions(SynchronizationFilterHelper.createNewGroup(
                ConditionGroup.ConditionGroupOperator.OR,
                SynchronizationFilterHelper.createNameConditionItem(tableNames)));

        return synchronizationService.findByFilter(filter);
    }
}

/*
 * Builds filter choices for a table's columns. getChoices caches, per request and provider key,
 * one choice per column, each typed by getConditionType and pre-filled with fixed values. It
 * merges these with the select choices the data provider returns and gives every entry a unique
 * label. getChoice and getSameTypeChoices read through that cached list and hand out copies made
 * with deepCopyChoiceDto.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.ConditionTypeDueDateValue;
import com.lordeTia.dto.ChoiceDto;
import com.lordeTia.dto.ChoiceList;
import com.lordeTia.dto.ChoiceValue;
import com.lordeTia.dto.ColumnDto;
import com.lordeTia.dto.ColumnList;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.sysuimetadata.SysDataProvider;
import com.lordeTia.service.sysuimetadata.SysDataProviderRequest;
import com.lordeTia.util.DisplayValueTypeResolver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;

@Service
public class SysChoiceServiceImpl implements SysChoiceService {

    @Autowired
    @Qualifier("switchingSysMetadataSource")
    private SysDataProvider sysDataProvider;

    /**
     * Calls to getChoices go through this injected bean instead of this instance.
     */
    @Autowired
    private SysChoiceService sysChoiceService;

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @Autowired
    private CacheService cacheService;

    @Override
    public ChoiceList getChoices(SysDataProviderRequest request) {
        // The provider key is part of the cache key, so each metadata source the provider switches
        // to gets its own cache entry for the same request.
        List<Object> keyParams = List.of(request, sysDataProvider.getProviderKey());
        return cacheService.get("sysChoicesCache", keyParams, () -> {
            var tableElementDto = sysDataProvider.getSncObject(request);
            ColumnList tableColumns = tableElementDto.getColumns();
            ChoiceList allColumnsChoices = collectAllColumnsChoices(tableColumns);
            ChoiceList selectChoices = getSelectChoices(request);

            ChoiceList mergedChoices = ChoiceList.merge(allColumnsChoices, selectChoices);

            return fillUniqueLabels(mergedChoices);
        });
    }

    @Override
    public ChoiceList getSelectChoices(SysDataProviderRequest request) {
        var tableElementDto = sysDataProvider.getSncObject(request);
        ColumnList tableColumns = tableElementDto.getColumns();

        Map<String, ChoiceDto> choicesByElementMap = new HashMap<>();
        ChoiceList choices = sysDataProvider.getChoices(request, tableColumns);

        // Choices sharing an element are combined: the values of each later entry are added to the
        // first one seen. Two "state" entries with values [1,2] and [3] become one entry holding
        // 1, 2 and 3.
        choices.forEach(choice -> choicesByElementMap.merge(
                choice.getElement(),
                choice,
                (existing, incoming) -> {
                    incoming.getChoiceValues().forEach(existing::addChoiceValue);
                    return existing;
                }
        ));

        // The HashSet keeps one choice per element, but it keeps no order.
        return new ChoiceList(new HashSet<>(choicesByElementMap.values()));
    }

    @Override
    public ChoiceDto getChoice(SysDataProviderRequest request, String columnName) {
        // The copy lets callers change the choice without altering the cached list. A column name
        // with no choice throws ColumnNotFound.
        return sysChoiceService.getChoices(request).stream().filter(ch -> ch.getElement().equals(columnName)).findFirst().map(ChoiceDto::deepCopyChoiceDto).orElseThrow(() -> new ColumnNotFound(columnName, request.tableName()));
    }

    @Override
    public ChoiceDto getSameTypeChoices(SysDataProviderRequest request, ChoiceDto choice) {
        // Groups the cached choices by type name and takes the group matching the given choice's
        // type.
        List<ChoiceDto> choices = sysChoiceService.getChoices(request).stream().collect(Collectors.groupingBy(choiceDto -> choiceDto.getType().toString())).get(choice.getType().toString()).stream().map(ChoiceDto::deepCopyChoiceDto).toList();
        // Each same-type column becomes a value holding its name and label, so the result lists
        // columns rather than column values.
        List<ChoiceValue> choiceValues = choices.stream().map(ch -> new ChoiceValue(ch.getElement(), ch.getColumnLabel())).toList();
        ChoiceDto sameTypeChoice = new ChoiceDto(choice.getElement(), choice.getColumnLabel(), choice.getType());
        sameTypeChoice.setChoiceValues(choiceValues);
        return sameTypeChoice;
    }

    @Override
    public ConditionType getConditionType(ColumnDto column) {
        // A direct type match is taken first, but getConditionTypeForSelection may override it. If
        // nothing matches, the type is resolved by number kind.
        Optional<ConditionType> maybeConditionType = Arrays.stream(ConditionType.values()).filter(type -> type.getType().equals(column.getType())).findFirst();
        maybeConditionType = getConditionTypeForSelection(column, maybeConditionType);
        return maybeConditionType.orElseGet(() -> getConditionTypeForNumericSnowType(column.getType()));
    }

    private ConditionType getConditionTypeForNumericSnowType(String snowType) {
        // Decimal and float types are both mapped to DOUBLE, and integer types to INTEGER. Any
        // other type falls back to STRING.
        if (DisplayValueTypeResolver.DECIMAL_BASED_TYPES.contains(snowType)
                || DisplayValueTypeResolver.FLOAT_BASED_TYPES.contains(snowType)) {
            return ConditionType.DOUBLE;
        }

        if (DisplayValueTypeResolver.INTEGER_BASED_TYPES.contains(snowType)) {
            return ConditionType.INTEGER;
        }
        return ConditionType.STRING;
    }

    @Override
    public void fillChoiceValues(ChoiceDto choiceDto, ConditionType conditionType) {
        if (ConditionType.BOOLEAN.equals(conditionType)) {
            // The order indexes 0 and 1 put true before false.
            choiceDto.addChoiceValue(new ChoiceValue(Boolean.TRUE.toString(), Boolean.TRUE.toString(), 0));
            choiceDto.addChoiceValue(new ChoiceValue(Boolean.FALSE.toString(), Boolean.FALSE.toString(), 1));
        } else if (ConditionType.QUERY_BUILDER_DUE_DATE.equals(conditionType) || ConditionType.QUERY_BUILDER_GLIDE_DATE_TIME.equals(conditionType)) {
            var values = ConditionTypeDueDateValue.values();
            // Each due-date enum constant becomes a value whose label comes from the message
            // source. Its position in the enum is used as the order. Other condition types get no
            // fixed values.
            for (int i = 0; i < values.length; i++) {
                ConditionTypeDueDateValue value = values[i];
                choiceDto.addChoiceValue(new ChoiceValue(value.name(), messageSourceAccessor.getMessage(value.getRbKey()), i));
            }
        }
    }

    private Optional<ConditionType> getConditionTypeForSelection(ColumnDto column, Optional<ConditionType> maybeConditionType) {
        // A selectable column whose type equals STRING's type becomes SELECT_QUERY_BUILDER. One
        // whose type equals INTEGER's type becomes SELECT_QUERY_BUILDER_NUMBER, even if a direct
        // match was found.
        if (isSelectable(column) && isInternalTypeSelectable(column)) {
            return (ConditionType.STRING.getType().equals(column.getType())) ? Optional.of(ConditionType.SELECT_QUERY_BUILDER) : Optional.of(ConditionType.SELECT_QUERY_BUILDER_NUMBER);
        }
        return maybeConditionType;
    }

    private boolean isSelectable(ColumnDto column) {
        // A choice value of null or 0 means the column has no choice list. Suggestion choices are
        // excluded as well.
        return column.getChoice() != null && column.getChoice() != 0 && !column.isSuggestionChoice();
    }

    private boolean isInternalTypeSelectable(ColumnDto column) {
        return ConditionType.STRING.getType().equals(column.getType()) || ConditionType.INTEGER.getType().equals(column.getType());
    }

    private ChoiceList collectAllColumnsChoices(ColumnList columns) {
        return columns.stream().map(column -> {
            ConditionType conditionType = getConditionType(column);
            ChoiceDto choiceDto = new ChoiceDto(column.getName(), column.getColumnLabel(), conditionType);
            fillChoiceValues(choiceDto, conditionType);
            return choiceDto;
        }).collect(Collectors.toCollection(ChoiceList::new));
    }

    /**
     * Labels are taken from buildUniqueLabels by column name and set on copies, so the merged
     * input list is left unchanged.
     */
    private ChoiceList fillUniqueLabels(ChoiceList mergedChoices) {
        Map<String, String> columnNameToLabel = mergedChoices.buildUniqueLabels();

        return mergedChoices.stream().map(original -> {
            ChoiceDto copy = original.deepCopyChoiceDto();
            copy.setColumnLabel(columnNameToLabel.get(copy.getElement()));
            return copy;
        }).collect(Collectors.toCollection(ChoiceList::new));
    }
}

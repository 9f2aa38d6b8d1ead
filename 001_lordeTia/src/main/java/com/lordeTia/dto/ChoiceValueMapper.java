/*
 * Converts between ChoiceValue records and a column's ChoiceValueEntity rows, and reconciles a
 * ChoiceDto's values with the entities the column already has. Existing entities are reused by
 * value and updated in place, and unmatched values become new entities linked to the column.
 */
package com.lordeTia.dto;

import com.lordeTia.domain.dataViewer.ChoiceValueEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ChoiceValueMapper {

    private ChoiceValueMapper() {
        // class has only static members
    }

    public static ChoiceValue toDto(ChoiceValueEntity entity) {
        return new ChoiceValue(entity.getChoiceValue(), entity.getLabel(), entity.getSequence());
    }

    public static List<ChoiceValue> toDtoList(List<ChoiceValueEntity> entities) {
        return entities.stream()
                .map(ChoiceValueMapper::toDto)
                .toList();
    }

    public static ChoiceValueEntity toEntity(ChoiceValue dto, SnowColumnEntity column) {
        var entity = new ChoiceValueEntity();
        entity.setChoiceValue(dto.value());
        entity.setLabel(dto.label());
        entity.setSequence(dto.sequence());
        entity.setColumn(column);

        return entity;
    }

    public static List<ChoiceValueEntity> mergeChoiceValues(ChoiceDto choice, SnowColumnEntity column) {
        // If the column holds several entities with the same choice value, the merge function
        // keeps the last one met.
        Map<String, ChoiceValueEntity> existingByValue = column.getChoiceValues().stream()
            .collect(Collectors.toMap(
                ChoiceValueEntity::getChoiceValue,
                Function.identity(),
                (existing, incoming) -> incoming
            ));

        // Column entities whose value is absent from the ChoiceDto are left out of the returned
        // list; the column's own collection is not changed here.
        return choice.getChoiceValues().stream()
            .map(dto -> {
                var existing = existingByValue.get(dto.value());
                if (existing != null) {
                    existing.setLabel(dto.label());
                    existing.setSequence(dto.sequence());
                    return existing;
                }
                return toEntity(dto, column);
            })
            .toList();
    }
}

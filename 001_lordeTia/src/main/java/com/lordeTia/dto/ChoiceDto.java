/*
 * Describes a selectable field by element name, optional column label and condition type, with a
 * list of choice values kept free of duplicates and sorted. Both setChoiceValues and
 * addChoiceValue re-sort by sequence then value with nulls last, and readers see the list only
 * through a read-only view. Equality and hashing include the values list, so two instances with
 * the same values in the same order compare equal.
 */
package com.lordeTia.dto;

import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.util.StringUtilsExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ChoiceDto {
    private final String element;
    private String columnLabel;
    private final ConditionType type;
    /**
     * The reference is final, but the contents change in place through the mutators; callers only
     * get an unmodifiable view.
     */
    private final List<ChoiceValue> choiceValues;

    public ChoiceDto(String element, String columnLabel, ConditionType type) {
        this.element = element;
        this.columnLabel = columnLabel;
        this.type = type;
        this.choiceValues = new ArrayList<>();
    }

    public String getElement() {
        return element;
    }

    public String getColumnLabel() {
        return columnLabel;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    public ConditionType getType() {
        return type;
    }

    public List<ChoiceValue> getChoiceValues() {
        return Collections.unmodifiableList(choiceValues);
    }

    public void setChoiceValues(List<ChoiceValue> newChoiceValues) {
        this.choiceValues.clear();
        // Copies the caller's elements into the owned list; a null argument makes addAll throw
        // NullPointerException after the list was already cleared.
        this.choiceValues.addAll(newChoiceValues);
        // Deduplication goes through a HashSet, which scrambles order, so sorting must come after
        // it. Example: A(seq 2), B(seq 1), A(seq 2) become B, A.
        removeDuplicateValues();
        sortChoiceValues();
    }

    public void addChoiceValue(ChoiceValue choiceValue) {
        // contains uses record equality over value, label and sequence, so the same value with a
        // different label is added as a second entry.
        if (!this.choiceValues.contains(choiceValue)) {
            this.choiceValues.add(choiceValue);
            sortChoiceValues();
        }
    }

    private void removeDuplicateValues() {
        Set<ChoiceValue> uniqueValues = new HashSet<>(this.choiceValues);
        this.choiceValues.clear();
        this.choiceValues.addAll(uniqueValues);
    }

    private void sortChoiceValues() {
        this.choiceValues.sort(
                Comparator
                        .comparing(ChoiceValue::sequence, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(ChoiceValue::value, Comparator.nullsLast(Comparator.naturalOrder()))
        );
    }

    public ChoiceDto deepCopyChoiceDto() {
        // Rebuilds each record field by field from the already sorted list, and setChoiceValues
        // then dedups and sorts the copy again.
        var copiedChoiceValues = getChoiceValues()
                .stream()
                .map(choiceValue -> new ChoiceValue(choiceValue.value(), choiceValue.label(), choiceValue.sequence()))
                .toList();
        var copiedChoiceDto = new ChoiceDto(getElement(), getColumnLabel(), getType());

        copiedChoiceDto.setChoiceValues(copiedChoiceValues);

        return copiedChoiceDto;
    }

    /**
     * Checks if the {@link ChoiceDto} has an element or a column label.
     *
     * @return {@code true} if the element or column label is not blank; otherwise, {@code false}.
     */
    public boolean hasElementOrLabel() {
        return StringUtilsExtension.hasText(element) || StringUtilsExtension.hasText(columnLabel);
    }

    /**
     * Retrieves the label associated with this.
     * If the label is not blank, it is returned; otherwise, the element is returned.
     *
     * @return The label if it is not blank, otherwise the element.
     */
    public String getLabelOrElementIfLabelIsEmpty() {
        return StringUtilsExtension.hasText(columnLabel) ? columnLabel : element;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChoiceDto choiceDto = (ChoiceDto) o;
        return Objects.equals(element, choiceDto.element) && Objects.equals(columnLabel, choiceDto.columnLabel) && type == choiceDto.type && Objects.equals(choiceValues, choiceDto.choiceValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(element, columnLabel, type, choiceValues);
    }

    @Override
    public String toString() {
        return "ChoiceDto{" +
                "element='" + element + '\'' +
                ", columnLabel='" + columnLabel + '\'' +
                ", type=" + type +
                ", choiceValues=" + choiceValues +
                '}';
    }
}

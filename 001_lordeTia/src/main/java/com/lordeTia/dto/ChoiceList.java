package com.lordeTia.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ChoiceList extends ArrayList<ChoiceDto> {

    public ChoiceList() {}

    public ChoiceList(int initialCapacity) {
        super(initialCapacity);
    }

    public ChoiceList(Collection<? extends ChoiceDto> choices) {
        super(choices);
    }

    /**
     * Merges two lists of ChoiceDto objects.
     *
     * @param baseChoices The primary list of ChoiceDto objects.
     * @param additionalChoices The secondary list of ChoiceDto objects used to overwrite or add choices.
     * @return A new ChoiceList containing the merged ChoiceDto objects.
     *
     * The method uses a LinkedHashMap to preserve order and merge choices.
     * Choices from additionalChoices are prioritized over those from baseChoices;
     * values of matching baseChoices are added to them and other baseChoices are appended.
     */
    public static ChoiceList merge(ChoiceList baseChoices, ChoiceList additionalChoices) {
        // Example: base [a, b] and additional [b, c] give b, c, a. b keeps the additional
        // instance, with base b's missing values added.
        Map<String, ChoiceDto> mergedChoices = new LinkedHashMap<>();

        // Add choices from the secondary list first, so they take priority
        additionalChoices.forEach(choice -> mergedChoices.put(choice.getElement(), choice));

        // Merge the base list with the secondary, updating or adding values
        baseChoices.forEach(choice ->
                mergedChoices.merge(
                    choice.getElement(),
                    choice,
                    (existing, incoming) -> {
                        // existing is the ChoiceDto from additionalChoices, so it is changed in
                        // place and the caller's list sees the added values.
                        incoming.getChoiceValues().forEach(existing::addChoiceValue);
                        return existing;
                    }
                )
        );

        return new ChoiceList(mergedChoices.values());
    }

    public Map<String, String> buildUniqueLabels() {
        // Choices with neither element nor label text are left out of the result.
        Map<String, List<ChoiceDto>> labelGroups = this.stream()
                .filter(ChoiceDto::hasElementOrLabel)
                .collect(Collectors.groupingBy(ChoiceDto::getLabelOrElementIfLabelIsEmpty));

        Map<String, String> columnNameToLabel = new HashMap<>();

        labelGroups.forEach((label, choicesList) -> {
            if (choicesList.size() == 1) {
                ChoiceDto choice = choicesList.getFirst();
                columnNameToLabel.put(choice.getElement(), label);
            } else {
                for (var choiceDto : choicesList) {
                    columnNameToLabel.put(choiceDto.getElement(), label + " (" + choiceDto.getElement() + ")");
                }
            }
        });

        return columnNameToLabel;
    }

    /**
     * Null elements are dropped, and duplicates collapse in the set.
     */
    public Set<String> getElements() {
        return this.stream()
                .map(ChoiceDto::getElement)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}

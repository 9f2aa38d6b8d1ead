/*
 * Collects documentation records and turns them into one column label per element, choosing among
 * languages. Callers add RecordLists first, which keeps only rows with element, label and language
 * values, and then call toFormColumnLabelDto, which removes repeated element-language rows, orders
 * rows by how common their language is and merges rows for the same element, letting the
 * configured preferred and fallback languages override the earlier row in that order. The row list
 * is the only state, and the merge result depends on the order the sort leaves it in.
 */
package com.lordeTia.service.sysuimetadata;

import com.lordeTia.dto.FormColumnLabelDto;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class LabelsFromSysDocumentation {

    private final ColumnLabelLanguageConfig languageConfig;
    private List<RecordRow> sysDocumentationRows = new ArrayList<>();

    public LabelsFromSysDocumentation(ColumnLabelLanguageConfig languageConfig) {
        this.languageConfig = languageConfig;
    }

    public void add(RecordList records) {
        records.stream()
                .filter(this::containsValidColumnLabelValues)
                .forEach(sysDocumentationRows::add);
    }

    public Set<FormColumnLabelDto> toFormColumnLabelDto() {
        removeDuplicateRows();
        sortByLanguagePriority();
        return resolveLabelConflictsByLanguage();
    }

    /**
     * Ties in frequency fall back to a case-sensitive alphabetical compare of the language value;
     * for example two en rows and one de row put both en rows before de.
     */
    private void sortByLanguagePriority() {
        // compute frequency of each language
        Map<String, Long> languageFrequency = sysDocumentationRows.stream()
                .collect(Collectors.groupingBy(
                        row -> row.getValueOfColumn("language"),
                        Collectors.counting()
                ));

        // sort rows by:
        // 1. most prevalent language first
        // 2. alphabetical order of language
        sysDocumentationRows = sysDocumentationRows.stream()
                .sorted(Comparator
                .comparing((RecordRow row) -> languageFrequency.getOrDefault(row.getValueOfColumn("language"), 0L))
                .reversed()
                .thenComparing(row -> row.getValueOfColumn("language"))
                ).toList();
    }

    /**
     * Merge function for toMap, where existing is the row met earlier in the sorted order. With
     * preferred EN and fallback de, rows the sort leaves as fr, de, en for one element merge as fr
     * against de giving de by fallback, then de against en giving en by preference; matching
     * ignores case.
     */
    private RecordRow selectPreferredLanguage(RecordRow existing, RecordRow incoming) {
        String incomingLang = incoming.getValueOfColumn("language").toLowerCase();
        String existingLang = existing.getValueOfColumn("language").toLowerCase();

        String preferredLang = languageConfig.preferredColumnLabelsLanguage() != null ?
                languageConfig.preferredColumnLabelsLanguage().toLowerCase() : null;
        String fallbackLang = languageConfig.fallbackColumnLabelsLanguage() != null ?
                languageConfig.fallbackColumnLabelsLanguage().toLowerCase() : null;

        // if the preferred language is available in either row, choose that one
        if (preferredLang != null && preferredLang.equals(incomingLang)) {
            return incoming;
        }

        if (preferredLang != null && preferredLang.equals(existingLang)) {
            return existing;
        }

        // if preferred was not available or not configured and fallback is available
        // and previously iterated one was not either then use the fallback one
        if (fallbackLang != null && fallbackLang.equals(incomingLang) && !fallbackLang.equals(existingLang)) {
            return incoming;
        }

        // Fallback: keep the first one found
        return existing;
    }

    private Set<FormColumnLabelDto> resolveLabelConflictsByLanguage() {
        // Groups by element value; on a repeated element toMap calls selectPreferredLanguage
        // instead of throwing, so each element yields exactly one label.
        Map<String, RecordRow> grouped = sysDocumentationRows.stream()
                .collect(Collectors.toMap(
                        row -> row.getValueOfColumn("element"),
                        row -> row,
                        this::selectPreferredLanguage // use custom logic on conflict
                ));

        return grouped.entrySet().stream()
                .map(entry -> new FormColumnLabelDto(
                        entry.getKey(),
                        entry.getValue().getValueOfColumn("label")
                ))
                .collect(Collectors.toSet());
    }

    /**
     * Rows missing any of the three values are dropped in add, so the later grouping, lowercasing
     * and map building never meet a null.
     */
    private boolean containsValidColumnLabelValues(RecordRow row) {
        return row.getValueOfColumn("element") != null
                && row.getValueOfColumn("label") != null
                && row.getValueOfColumn("language") != null;
    }

    /**
     * Keeps the first row for each element and language pair; seen.add returns false for a repeat,
     * which filters it out.
     */
    public void removeDuplicateRows() {
        Set<RowKey> seen = new HashSet<>();
        sysDocumentationRows = sysDocumentationRows.stream()
                .filter(row -> seen.add(RowKey.from(row)))
                .toList();
    }

    private record RowKey(String element, String language) {
        static RowKey from(RecordRow row) {
            return new RowKey(
                    row.getValueOfColumn("language"),
                    row.getValueOfColumn("element")
            );
        }
    }

}

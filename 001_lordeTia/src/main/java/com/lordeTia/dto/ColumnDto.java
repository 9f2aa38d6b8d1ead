/*
 * Mutable holder for a ServiceNow column's descriptive data: name, label, type, length, reference,
 * choice mode, title-column flag and ColumnIdentifier. Besides plain accessors, isSuggestionChoice
 * derives whether the choice mode is the suggestion kind by comparing it to
 * TableColumn.CHOICE_SUGGESTION.
 */
package com.lordeTia.dto;

import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.TableColumn;

/**
 * Descriptive data of a ServiceNow column (name, label, type, length, reference, choice kind) as
 * the filter and form screens show it.
 */
public class ColumnDto {

    private String name;
    private String columnLabel;
    private String type;
    private Integer length;
    private String reference;
    /**
     * Nullable; null means no choice mode, and isSuggestionChoice then answers false.
     */
    private Integer choice;
    /**
     * Primitive, so it is false until set.
     */
    private boolean formTitleColumn;
    private ColumnIdentifier columnIdentifier;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnLabel() {
        return columnLabel;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Integer getChoice() {
        return choice;
    }

    public void setChoice(Integer choice) {
        this.choice = choice;
    }

    /**
     * A suggestion choice list only proposes values; the field still takes free text.
     */
    public boolean isSuggestionChoice() {
        // The Integer is turned into text before comparing, so only its plain decimal form can
        // match: 3 becomes "3". The null check comes first, so toString is never called on null.
        return choice != null && TableColumn.CHOICE_SUGGESTION.equals(choice.toString());
    }

    public boolean isFormTitleColumn() {
        return formTitleColumn;
    }

    public void setFormTitleColumn(boolean formTitleColumn) {
        this.formTitleColumn = formTitleColumn;
    }

    public ColumnIdentifier getColumnIdentifier() {
        return columnIdentifier;
    }

    public void setColumnIdentifier(ColumnIdentifier columnIdentifier) {
        this.columnIdentifier = columnIdentifier;
    }
}

/*
 * Mutable description of one form element: column name, position, internal type, maximum length,
 * value, label and an optional related table. The copy constructor copies every field and builds a
 * new RelatedTableDto from the source's one rather than sharing the reference. Equality and
 * hashing use the same five fields and leave out columnName and label.
 */
package com.lordeTia.dto;

import java.util.Objects;

/**
 * Holds basic form element data.
 */
public class FormElementDto {

    public static final String DEFAULT_VIEW = "Default view";
    /**
     * These four fields are protected, so subclasses can read and write them directly.
     */
    protected String columnName;
    protected Integer position;
    protected String internalType;
    protected Integer maxLength;
    private RelatedTableDto relatedTable;
    private String value;
    private String label; // Field to store the label

    public FormElementDto() {
    }

    public FormElementDto(FormElementDto element) {
        this.columnName = element.columnName;
        this.label = element.label;
        this.position = element.position;
        this.internalType = element.internalType;
        this.maxLength = element.maxLength;
        this.value = element.value;
        // A null related table stays null in the copy instead of being copied.
        if (element.relatedTable != null) {
            this.relatedTable = new RelatedTableDto(element.relatedTable);
        }
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getInternalType() {
        return internalType;
    }

    public void setInternalType(String internalType) {
        this.internalType = internalType;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public RelatedTableDto getRelatedTable() {
        return relatedTable;
    }

    public void setRelatedTable(RelatedTableDto relatedTable) {
        this.relatedTable = relatedTable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        // Pattern instanceof admits subclasses, so a subclass instance can equal a base instance
        // with the same five fields. Example: elements named 'a' and 'b' with equal position,
        // type, length, value and table are equal.
        if (object instanceof FormElementDto that) {
            return Objects.equals(position, that.position)
                    && Objects.equals(internalType, that.internalType)
                    && Objects.equals(maxLength, that.maxLength)
                    && Objects.equals(value, that.value)
                    && Objects.equals(relatedTable, that.relatedTable);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(position, internalType, maxLength, value, relatedTable);
    }
}

/*
 * Holds one dictionary column definition as read from JSON by Jackson, with the JSON field names
 * mapped onto fields and two values read through custom deserializers. Equality, hash code and
 * ordering depend on the column name alone, which lets Table merge inherited columns by name in a
 * TreeSet. Helper methods classify the column by its internal type, choice setting and default
 * value, and decide whether it is exported with a display value. deepCopy and toColumnDto produce
 * independent copies and transfer objects.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.dto.ColumnDto;
import com.lordeTia.ws.impl.rest.json.deserializers.DateTimeJsonDeserializer;
import com.lordeTia.ws.impl.rest.json.deserializers.ValueFromDetailsJsonDeserializer;

import java.util.Comparator;
import java.util.Date;

import tools.jackson.databind.annotation.JsonDeserialize;

public class TableColumn implements Comparable<TableColumn>, SysIdAware {

    /**
     * Choice value marking a suggestion choice list
     */
    public static final String CHOICE_SUGGESTION = "2";

    @JsonProperty("column_label")
    private String columnLabel;
    @JsonProperty("element")
    private String columnName;
    @JsonProperty("max_length")
    private Integer maxLength;
    @JsonProperty("name")
    private String tableName;

    @JsonProperty("internal_type")
    @JsonDeserialize(using = ValueFromDetailsJsonDeserializer.class)
    private String internalType;
    /**
     * Read from the JSON reference field through ValueFromDetailsJsonDeserializer; Table returns
     * it from the display value column when it has text.
     */
    @JsonDeserialize(using = ValueFromDetailsJsonDeserializer.class)
    private String reference;
    /**
     * Mapped from the JSON display field; Table's display attribute lookup walks parents when no
     * column in a table is found this way.
     */
    @JsonProperty("display")
    private boolean displayValue;

    private boolean mandatory;
    /** Date when the column was created */
    @JsonProperty("sys_created_on")
    @JsonDeserialize(using = DateTimeJsonDeserializer.class)
    private Date createdOn;
    /**
     * A positive value means the column has a choice list; the value 2 marks a suggestion list.
     */
    private Integer choice;
    @JsonProperty("sys_id")
    private String sysId;
    /** if column is array type */
    private boolean array;
    /**
     * Lazily filled by getColumnIdentifier and then cached.
     */
    private ColumnIdentifier columnIdentifier;
    @JsonProperty("default_value")
    private String defaultValue;
    @JsonProperty("dynamic_default_value")
    private String dynamicDefaultValue;
    

    /**
     * If the column is opted to be exported in altered form with both value and displayValue (like "sys_id~AAA" or
     * "sys_id!display_value~AAA")
     */
    public boolean hasDisplayValue() {
        // True either for internal types in TypesHavingDisplayValue.get() or for columns with a
        // choice display value.
        return TypesHavingDisplayValue.get().contains(getInternalType())
            || hasChoiceDisplayValue();
    }

    /**
     * If the column is opted to be exported in altered form with both value and displayValue (like "sys_id~AAA" or
     * "sys_id!display_value~AAA")
     */
    public boolean hasChoiceDisplayValue() {
        // Null, zero and negative choices mean no choice list.
        boolean hasChoiceList = choice != null && choice > 0;
        // For example choice 1 gives true, choice 2 depends on suggestionFieldsHaveDisplayValue,
        // and choice 0 or null gives false.
        return hasChoiceList && (
            !isSuggestionChoice()
                || TypesHavingDisplayValue.suggestionFieldsHaveDisplayValue()
            );
    }

    /**
     * Column label
     */
    public String getColumnLabel() {
        return columnLabel;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
    }

    /**
     * Column name
     */
    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * this is maximum number of symbols in the value
     */
    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * this is maximum number of symbols in the value
     */
    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Column type
     */
    public String getInternalType() {
        return internalType;
    }

    public void setInternalType(String internalType) {
        this.internalType = internalType;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(boolean displayValue) {
        this.displayValue = displayValue;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Date when the column was created
     */
    public Date getCreatedOn() {
        return createdOn;
    }

    /**
     * Set date when the column was created
     */
    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * The ID of sys_dictionary id
     */
    @Override
    public String getSysId() {
        return sysId;
    }

    public ColumnIdentifier getSysIdIdentifier() {
        // Builds a new identifier on every call from the current sysId and never touches the
        // cached columnIdentifier.
        return new ColumnIdentifier(sysId);
    }

    /**
     * Set the ID of sys_dictionary entry
     */
    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public Integer getChoice() {
        return choice;
    }

    public void setChoice(Integer choice) {
        this.choice = choice;
    }

    /**
     * Returns ColumnIdentifier of this column, lazily created from its sys_id when not set.
     */
    public ColumnIdentifier getColumnIdentifier() {
        // The identifier is created from sysId at first use and then reused, so a later setSysId
        // does not change it.
        if (columnIdentifier == null) {
            columnIdentifier = new ColumnIdentifier(sysId);
        }
        return columnIdentifier;
    }

    public void setColumnIdentifier(ColumnIdentifier columnIdentifier) {
        this.columnIdentifier = columnIdentifier;
    }

    @Override
    public int compareTo(TableColumn o) {
        // Null names sort before any name, and a null argument is treated like a column with a
        // null name; two columns with equal names compare as 0.
        return Comparator.nullsFirst(String::compareTo).compare(columnName,
            o == null ? null : o.getColumnName());
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean isArray) {
        this.array = isArray;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Hashes only columnName, matching equals: a null name hashes to 31, any other name to 31
        // plus the name's hash.
        int result = prime;
        if (columnName != null) {
            result += columnName.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class check, so an instance of a subclass never equals a plain TableColumn.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TableColumn tableColumn = (TableColumn) obj;
        if (columnName == null) {
            return tableColumn.columnName == null;
        } else {
            return columnName.equals(tableColumn.columnName);
        }
    }

    public TableColumn deepCopy() {
        TableColumn cp = new TableColumn();
        cp.setColumnLabel(this.columnLabel);
        cp.setColumnName(this.columnName);
        cp.setDisplayValue(this.displayValue);
        cp.setMaxLength(this.maxLength);
        cp.setTableName(this.tableName);
        cp.setInternalType(this.internalType);
        cp.setReference(this.reference);
        cp.setMandatory(this.mandatory);
        // The Date reference itself is shared with the copy, not cloned.
        cp.setCreatedOn(this.createdOn);
        cp.setChoice(this.choice);
        cp.setSysId(this.sysId);
        cp.setArray(this.array);
        cp.setDefaultValue(this.defaultValue);
        cp.setDynamicDefaultValue(this.dynamicDefaultValue);
        // The identifier is rebuilt from its sys_id and table prefix; when it was never created,
        // the copy creates its own lazily from sysId.
        if (this.columnIdentifier != null) {
            cp.setColumnIdentifier(new ColumnIdentifier(
                this.columnIdentifier.getColumnSysId(),
                this.columnIdentifier.getTablePrefix()
            ));
        }
        return cp;
    }

    public boolean isList() {
        // A column counts as a list when its type is glide_list or its array flag is set.
        return "glide_list".equals(internalType) || array;
    }

    public boolean isSuggestionChoice() {
        // Compares against 2 as an Integer, so a null choice gives false.
        return Integer.valueOf(CHOICE_SUGGESTION).equals(choice);
    }

    public static boolean isSuggestionChoice(Integer choice) {
        return Integer.valueOf(CHOICE_SUGGESTION).equals(choice);
    }


    /**
     * Type = document_id
     */
    public boolean isDocumentReference() {
        return "document_id".equals(internalType);
    }

    /**
     * <b>Not</b> String (raw) reference, but actual referenced record
     */
    public boolean isReference() {
        return "reference".equals(internalType);
    }
    
    public String getDefaultValue() {
      return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
      this.defaultValue = defaultValue;
    }

    public String getDynamicDefaultValue() {
      return dynamicDefaultValue;
    }
    
    /**
     * Returns if table column has dynamic default value
     * It can be dynamic_default_value set or default_value set with javascript:
     * @return boolean
     */
    public boolean isDefaultValueDynamic() {
      // An empty dynamic_default_value does not count.
      boolean hasDynamicDefaultValue = dynamicDefaultValue != null && !"".equals(dynamicDefaultValue);
      // Prefix test is case-sensitive: javascript:gs.now() counts, while JavaScript:gs.now() does
      // not.
      boolean hasJsDefaultValue = defaultValue != null && defaultValue.startsWith("javascript:");
      return hasDynamicDefaultValue || hasJsDefaultValue;
    }

    public void setDynamicDefaultValue(String dynamicDefaultValue) {
      this.dynamicDefaultValue = dynamicDefaultValue;
    }
    
    public ColumnDto toColumnDto() {
      ColumnDto columnDto = new ColumnDto();
      columnDto.setName(getColumnName());
      // Without a label, the column name is used as the label.
      columnDto.setColumnLabel(getColumnLabel() != null ? getColumnLabel() : getColumnName());
      columnDto.setType(getInternalType());
      columnDto.setLength(getMaxLength());
      columnDto.setReference(getReference());
      // Goes through the lazy getter, so this call also creates and caches the identifier on this
      // column.
      columnDto.setColumnIdentifier(getColumnIdentifier());
      columnDto.setChoice(getChoice());
      return columnDto;
    }

    @Override
    public String toString() {
        return sysId + ", " + columnName + " " + internalType + "(" + maxLength + ")" + ", dv=" + displayValue
          + ", defaultValue=" + defaultValue + ", dynamicDefaultValue=" + dynamicDefaultValue
          + ", mandatory=" + mandatory + ", ref=" + reference + ", choice=" + choice
          + ", arr=" + array + ", created=" + createdOn;
    }
}

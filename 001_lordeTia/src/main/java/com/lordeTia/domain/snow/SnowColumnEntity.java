/*
 * JPA entity for one column of a snow table, stored in table snowColumn with ids reserved ten at a
 * time from the SNOW_COLUMN row of a shared generator table. Each column can own two optional
 * column-mapping records: the regular one and a display-value (dv) one. Both cascade and are
 * orphan-removed, and the *From setters create them lazily. Indexes are linked many-to-many
 * through index_column, and choice values hang off the column. The named queries read id triples
 * for the regular, excluded or latest columns of given snowObject ids, or bulk-clear mapping
 * references. Identity for equals and hashing rests on sysId alone.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.dataViewer.ChoiceValueEntity;
import com.lordeTia.domain.synchronization.ColumnMappingEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.annotations.BatchSize;
import org.springframework.util.ObjectUtils;

@Entity(name = "snowColumn")
@Table(name = "snowColumn")
@TableGenerator(
        name = "sequenceGenerator_snowColumn",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "SNOW_COLUMN",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 10)
@NamedQueries({
    // Each of the three select queries returns, per matching column, its id with the ids of both
    // mapping records. They differ only in which snowObject collection they join: columns,
    // excludedColumns or latestColumns.
    @NamedQuery(
        name = SnowColumnEntity.FIND_IDS_COLUMNS,
        query =("SELECT new com.lordeTia.dto.ColumnAndMappingIdsDto(sc.id, sc.columnMapping.id, sc.columnMappingDisplayValue.id) "
                + "FROM snowObject st "
                + "JOIN st.columns sc "
                + "WHERE st.id IN (:snowObjectIds)")
    ),
    @NamedQuery(
        name = SnowColumnEntity.FIND_IDS_COLUMNS_TO_EXCLUDE,
        query = ("SELECT new com.lordeTia.dto.ColumnAndMappingIdsDto(sc.id, sc.columnMapping.id, sc.columnMappingDisplayValue.id) "
                + "FROM snowObject st "
                + "JOIN st.excludedColumns sc "
                + "WHERE st.id IN (:snowObjectIds)")
    ),
    @NamedQuery(
        name = SnowColumnEntity.FIND_IDS_LATEST_COLUMNS,
        query = ("SELECT new com.lordeTia.dto.ColumnAndMappingIdsDto(sc.id, sc.columnMapping.id, sc.columnMappingDisplayValue.id) "
                + "FROM snowObject st "
                + "JOIN st.latestColumns sc "
                + "WHERE st.id IN (:snowObjectIds)")
    ),
    @NamedQuery(
        name = SnowColumnEntity.REMOVE_REFERENCE_TO_COLUMN_MAPPINGS,
        query = "UPDATE snowColumn sc SET sc.columnMapping = null, sc.columnMappingDisplayValue = null WHERE sc.id IN (:ids)")
})
public class SnowColumnEntity extends CommonEntity {

    public static final String FIND_IDS_COLUMNS = "SnowColumnEntity.findIdsColumns";
    public static final String FIND_IDS_COLUMNS_TO_EXCLUDE = "SnowColumnEntity.findIdsColumnsToExclude";
    public static final String FIND_IDS_LATEST_COLUMNS = "SnowColumnEntity.findIdsLatestColumns";
    public static final String REMOVE_REFERENCE_TO_COLUMN_MAPPINGS = "SnowColumnEntity.removeReferenceToColumnMappings";

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_snowColumn")
    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    // Lets callers assign the primary key directly, next to the generated strategy.
    public void setEntityId(Long id) {
        this.id = id;
    }

    private String sysId;
    private String name;
    private String type;
    private Integer length;

    // Owned one-to-one: cascade ALL persists and deletes it with the column, and replacing or
    // nulling it deletes the old row through orphanRemoval.
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    private ColumnMappingEntity columnMapping;

    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    private ColumnMappingEntity columnMappingDisplayValue;

    private boolean isReferenceColumn;
    private boolean isArrayType;

    // Cascade ALL also propagates persist and remove to the linked indexes. BatchSize makes
    // Hibernate load the index lists of up to 200 columns in one query.
    @ManyToMany(cascade = CascadeType.ALL)
    @JoinTable(name = "index_column",
            joinColumns = @JoinColumn(name = "column_id"), inverseJoinColumns = @JoinColumn(name = "index_id"))
    @BatchSize(size = 200)
    private List<SnowIndexEntity> indexes;

    // ChoiceValueEntity.column owns the foreign key, so values must point back to this column to
    // be saved. Values dropped from the list are deleted.
    @OneToMany(mappedBy = "column", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ChoiceValueEntity> choiceValues = new ArrayList<>();

    private String columnLabel;
    private String reference;
    private Integer choice;
    private boolean isFormTitleColumn;

    // The dv fields hold the display-value counterparts of type, length and array flag.
    // dvIsArrayType is a Boolean, so it can stay null.
    private String dvType;
    private Integer dvLength;
    private Boolean dvIsArrayType;

    // Indexes start as an empty list so deleteIndexes and getIndexes work on a new column without
    // null checks.
    public SnowColumnEntity() {
        this.indexes = new ArrayList<>();
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public boolean isReferenceColumn() {
        return this.isReferenceColumn;
    }

    public void setIsReferenceColumn(boolean isReferenceColumn) {
        this.isReferenceColumn = isReferenceColumn;
    }

    public boolean isArrayType() {
        return isArrayType;
    }

    public void setArrayType(boolean isArrayType) {
        this.isArrayType = isArrayType;
    }

    public List<SnowIndexEntity> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<SnowIndexEntity> indexes) {
        this.indexes = indexes;
    }

    public List<ChoiceValueEntity> getChoiceValues() {
        return choiceValues;
    }

    public void setChoiceValues(List<ChoiceValueEntity> choiceValues) {
        this.choiceValues = choiceValues;
    }

    public String getColumnLabel() {
        return columnLabel;
    }

    public void setColumnLabel(String columnLabel) {
        this.columnLabel = columnLabel;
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

    public boolean isFormTitleColumn() {
        return isFormTitleColumn;
    }

    public void setFormTitleColumn(boolean formTitleColumn) {
        isFormTitleColumn = formTitleColumn;
    }

    public void setColumnMapping(ColumnMappingEntity columnMapping) {
        this.columnMapping = columnMapping;
    }

    public String getDvType() {
        return dvType;
    }

    public void setDvType(String dvDataType) {
        this.dvType = dvDataType;
    }

    public Integer getDvLength() {
        return dvLength;
    }

    public void setDvLength(Integer dvLength) {
        this.dvLength = dvLength;
    }

    public Boolean isDvIsArrayType() {
        return dvIsArrayType;
    }

    public void setDvIsArrayType(Boolean dvIsArrayType) {
        this.dvIsArrayType = dvIsArrayType;
    }

    @Transient
    public void setColumnMappingFrom(String type, String name, Long order) {
        if (columnMapping == null && (type != null || name != null || order != null)) {
            columnMapping = new ColumnMappingEntity();
        }

        if (columnMapping != null) {
            columnMapping.setType(type);
            columnMapping.setName(name);
            columnMapping.setOrder(order);
        }
    }

    @Transient
    public void setColumnNameMappingFrom(String name) {
        if (columnMapping == null && name != null) {
            columnMapping = new ColumnMappingEntity();
        }

        if (columnMapping != null) {
            columnMapping.setName(name);
        }
    }

    public ColumnMappingEntity getColumnMapping() {
        return columnMapping;
    }

    public ColumnMappingEntity getColumnMappingDisplayValue() {
        return columnMappingDisplayValue;
    }

    public void setColumnMappingDisplayValue(ColumnMappingEntity columnMappingDisplayValue) {
        this.columnMappingDisplayValue = columnMappingDisplayValue;
    }

    @Transient
    public void setColumnMappingDisplayValueFrom(String type, String name, Long order) {
        if (columnMappingDisplayValue == null && (type != null || name != null || order != null)) {
            columnMappingDisplayValue = new ColumnMappingEntity();
        }
        if (columnMappingDisplayValue != null) {
            columnMappingDisplayValue.setType(type);
            columnMappingDisplayValue.setName(name);
            columnMappingDisplayValue.setOrder(order);
        }
    }
    @Transient
    public void setColumnNameMappingDisplayValueFrom(String name) {
        if (columnMappingDisplayValue == null && name != null) {
            columnMappingDisplayValue = new ColumnMappingEntity();
        }

        if (columnMappingDisplayValue != null) {
            columnMappingDisplayValue.setName(name);
        }
    }


    @Transient
    public String getTypeMappingAsString() {
        if (columnMapping == null) {
            return null;
        }
        return columnMapping.getType();
    }

    @Transient
    public String getNameMappingAsString() {
        if (columnMapping == null) {
            return null;
        }
        return columnMapping.getName();
    }

    @Transient
    public String getTypeMappingDisplayValueAsString() {
        if (columnMappingDisplayValue == null) {
            return null;
        }
        return columnMappingDisplayValue.getType();
    }

    @Transient
    public String getNameMappingDisplayValueAsString() {
        if (columnMappingDisplayValue == null) {
            return null;
        }
        return columnMappingDisplayValue.getName();
    }

    @Transient
    public ColumnMappingEntity getMapping(MappingColumnType mappingColumnType) {
        return mappingColumnType == MappingColumnType.REGULAR_COLUMN ? getColumnMapping() : getColumnMappingDisplayValue();
    }

    @Transient
    public Long getOrderMapping() {
        if (columnMapping == null) {
            return null;
        }
        return columnMapping.getOrder();
    }

    @Transient
    public Long getOrderMappingDisplayValue() {
        if (columnMappingDisplayValue == null) {
            return null;
        }
        return columnMappingDisplayValue.getOrder();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        if (sysId != null) {
            return prime + sysId.hashCode();
        }
        return prime;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SnowColumnEntity other = (SnowColumnEntity) obj;
        if (sysId == null) {
            return other.sysId == null;
        } else return sysId.equals(other.sysId);
    }

    @Transient
    public static List<String> getNames(Collection<SnowColumnEntity> snowColumns) {
        List<String> names = new ArrayList<>(snowColumns.size());
        for (SnowColumnEntity snowColumn : snowColumns) {
            names.add(snowColumn.getName());
        }
        return names;
    }

    // Builds an unsaved copy with no id, indexes, choice values, label, reference or choice. Fresh
    // mapping records carrying type, name and order are created so the copy never shares the
    // one-to-one rows owned by this column.
    public SnowColumnEntity newFromThisIndexesIgnoring() {
        SnowColumnEntity column = new SnowColumnEntity();
        column.setName(name);
        column.setSysId(sysId);
        column.setType(type);

        column.setIsReferenceColumn(isReferenceColumn);

        column.setLength(length);
        column.setArrayType(isArrayType);
        column.setFormTitleColumn(isFormTitleColumn);

        if (columnMapping != null) {
            ColumnMappingEntity mappingCopy = new ColumnMappingEntity(columnMapping.getType(), columnMapping.getName());
            mappingCopy.setOrder(columnMapping.getOrder());
            column.setColumnMapping(mappingCopy);
        }

        if (columnMappingDisplayValue != null) {
            ColumnMappingEntity dvMappingCopy = new ColumnMappingEntity(columnMappingDisplayValue.getType(), columnMappingDisplayValue.getName());
            dvMappingCopy.setOrder(columnMappingDisplayValue.getOrder());
            column.setColumnMappingDisplayValue(dvMappingCopy);
        }

        column.setDvType(this.dvType);
        column.setDvLength(this.dvLength);
        column.setDvIsArrayType(this.dvIsArrayType);
        return column;
    }

    @Transient
    public boolean equalsIndexesIgnoring(SnowColumnEntity columnToCompare) {

        boolean equals = true;

        equals &= ObjectUtils.nullSafeEquals(this.isArrayType, columnToCompare.isArrayType);
        equals &= ObjectUtils.nullSafeEquals(this.sysId, columnToCompare.sysId);
        equals &= ObjectUtils.nullSafeEquals(this.name, columnToCompare.name);
        equals &= ObjectUtils.nullSafeEquals(this.isReferenceColumn, columnToCompare.isReferenceColumn);
        equals &= ObjectUtils.nullSafeEquals(this.isFormTitleColumn, columnToCompare.isFormTitleColumn);
        equals &= ObjectUtils.nullSafeEquals(this.length, columnToCompare.length);
        equals &= ObjectUtils.nullSafeEquals(this.type, columnToCompare.type);

        return equals;
    }

    @Transient
    public void deleteIndexes() {
        this.getIndexes().forEach(i -> i.getColumns().remove(this));
        this.getIndexes().clear();
    }

    @Override
    public String toString() {
        return sysId + " " + name + " " + type + "(" + length + "), ref=" + isReferenceColumn + ", arr=" + isArrayType + ", titleColumn=" + isFormTitleColumn + ", dvDataType=" + dvType + ", dvLength=" + dvLength;
    }

    // Selects which of the two mapping records getMapping returns.
    public enum MappingColumnType {
        REGULAR_COLUMN, DV_COLUMN
    }
}

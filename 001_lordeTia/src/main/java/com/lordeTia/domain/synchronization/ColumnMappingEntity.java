/*
 * Persisted mapping for one mirror table column, holding the column name, its type as free text
 * and its position. Ids come from the shared SEQUENCE_TABLE_GENERATOR table, row TYPE_MAPPING,
 * reserved ten at a time, so they need not be consecutive.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

/**
 * Column mapping of a mirror table column.
 */
@Entity(name = "columnMapping")
@Table(name = "columnMapping")
@TableGenerator(
    name = "sequenceGenerator_columnMapping",
    table = "SEQUENCE_TABLE_GENERATOR",
    pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "TYPE_MAPPING",
    valueColumnName = "SEQ_NEXT_VALUE",
    initialValue = 1, allocationSize = 10)
public class ColumnMappingEntity extends CommonEntity {
    /**
     * The provider sets this on persist, and it is null before then. No setter exists, so
     * application code cannot assign it.
     */
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_columnMapping")
    private Long id;

    /**
     * Name of the column that should have mapping defined (e.g. name)
     */
    private String name;
    /**
     * Mapping of the column
     */
    private String type;
    /**
     * Order of the generated mirror table column, stored in column "columnOrder".
     */
    @Column(name = "columnOrder")
    private Long order;

    public ColumnMappingEntity() {
    }

    /**
     * Takes type before name, the reverse of the field order. order stays null until setOrder is
     * called.
     */
    public ColumnMappingEntity(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * The parameter is named mapping, but it writes the type field.
     */
    public void setType(String mapping) {
        this.type = mapping;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }
}

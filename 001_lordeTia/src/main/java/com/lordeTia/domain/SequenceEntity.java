package com.lordeTia.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A row of SEQUENCE_TABLE_GENERATOR, the table every entity's @TableGenerator draws its ids from:
 * the generator's row key and the next value it hands out.
 */
@Entity(name = "sequenceTableGenerator")
@Table(name = "SEQUENCE_TABLE_GENERATOR")
public class SequenceEntity {

    @Id
    @Column(name = "SEQ_TABLE_NAME")
    private String name;

    @Column(name = "SEQ_NEXT_VALUE")
    private Integer value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}

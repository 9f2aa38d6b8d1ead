/*
 * JPA entity for one option of a choice column: its value, label and sequence, joined to a
 * SnowColumnEntity through column_id. Ids are drawn from the SEQUENCE_TABLE_GENERATOR row keyed
 * CHOICE_VALUE, ten per allocation.
 */
package com.lordeTia.domain.dataViewer;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.snow.SnowColumnEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

/**
 * One choice (sys_choice value, label and order) of a choice column, owned by its SnowColumnEntity.
 */
@Entity(name = "choiceValue")
@Table(name = "choiceValue")
@TableGenerator(
    name = "sequenceGenerator_choiceValue",
    table = "SEQUENCE_TABLE_GENERATOR",
    pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "CHOICE_VALUE",
    valueColumnName = "SEQ_NEXT_VALUE",
    initialValue = 1, allocationSize = 10)
public class ChoiceValueEntity extends CommonEntity {

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_choiceValue")
    private Long id;

    private String choiceValue;

    private String label;

    /**
     * Nullable Integer, so a choice without a sequence stays null rather than 0.
     */
    private Integer sequence;

    /**
     * This many-to-one side owns the column_id foreign key, so setting column here is what links
     * the choice in the database. A ManyToOne fetches eagerly by default, so loading a choice also
     * loads its column.
     */
    @ManyToOne
    @JoinColumn(name = "column_id")
    private SnowColumnEntity column;

    /**
     * Implements CommonEntity's abstract getter, which getEntityId uses.
     */
    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChoiceValue() {
        return choiceValue;
    }

    public void setChoiceValue(String choiceValue) {
        this.choiceValue = choiceValue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public SnowColumnEntity getColumn() {
        return column;
    }

    public void setColumn(SnowColumnEntity column) {
        this.column = column;
    }
}

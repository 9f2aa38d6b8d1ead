/*
 * Persists a group of table rotation schedules that share one rotation type. Ids come from the
 * TABLE_ROTATION_GROUP row of a shared generator table, and the group owns its schedules fully:
 * they load with it, save and delete with it, and arrive sorted by table name.
 */
package com.lordeTia.domain.snow.rotation;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity(name = "tableRotationGroup")
@Table(name = "tableRotationGroup")
@TableGenerator(
                name = "sequenceGenerator_tableRotationGroup",
                table = "SEQUENCE_TABLE_GENERATOR",
                pkColumnName = "SEQ_TABLE_NAME",
                pkColumnValue = "TABLE_ROTATION_GROUP",
                valueColumnName = "SEQ_NEXT_VALUE",
                initialValue = 1,
                allocationSize = 1)
public class TableRotationGroupEntity extends CommonEntity  {

    /**
     * allocationSize 1 means each insert reads and bumps SEQ_NEXT_VALUE in that row instead of
     * reserving a block.
     */
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_tableRotationGroup")
    private Long id;

    /**
     * Stored as the constant name, so renaming a RotationType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private RotationType rotationType;

    /**
     * mappedBy makes the schedule's rotationGroup field the owner of the link, so a schedule added
     * here must also have rotationGroup set to this group; orphanRemoval deletes a schedule's row
     * once it leaves this list.
     */
    @OneToMany(mappedBy = "rotationGroup", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @OrderBy("tableName")
    private List<TableRotationScheduleEntity> schedules = new ArrayList<>();

}

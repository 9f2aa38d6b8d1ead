/*
 * Persists one table's rotation schedule within a group: its sysId, table name, validity window
 * and offline flag, plus the owning group through a many-to-one that holds the foreign key. A
 * named bulk query deletes every schedule belonging to a list of group ids.
 */
package com.lordeTia.domain.snow.rotation;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@Entity(name = "tableRotationSchedule")
@Table(name = "tableRotationSchedule")
@TableGenerator(
                name = "sequenceGenerator_tableRotationSchedule",
                table = "SEQUENCE_TABLE_GENERATOR",
                pkColumnName = "SEQ_TABLE_NAME",
                pkColumnValue = "TABLE_ROTATION_SCHEDULE",
                valueColumnName = "SEQ_NEXT_VALUE",
                initialValue = 1,
                allocationSize = 1)
@NamedQueries(@NamedQuery(name = TableRotationScheduleEntity.DELETE_BY_ROTATION_GROUP_IDS, query = "DELETE FROM tableRotationSchedule WHERE rotationGroup.id IN (:rotationGroupIds)"))
public class TableRotationScheduleEntity extends CommonEntity {

    public static final String DELETE_BY_ROTATION_GROUP_IDS = "TableRotationScheduleEntity.deleteByRotationGroupIds";

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_tableRotationSchedule")
    @Setter(AccessLevel.NONE)
    private Long id;

    private String sysId;
    private String tableName;
    private Date validFrom;
    private Date validTo;

    /**
     * Field offline maps to column isOffline; as a Boolean it can be null.
     */
    @Column(name = "isOffline")
    private Boolean offline;

    /**
     * Owning side of the link the group's schedules list reads; the foreign key is written only
     * from this field.
     */
    @ManyToOne
    private TableRotationGroupEntity rotationGroup;

    public void setEntityId(Long id) {
        this.id = id;
    }

    public String getShardNumber() {
        // Returns the last four characters, e.g. a table name ending in 0003 gives 0003; a name of
        // four characters or fewer comes back whole, and null gives null.
        return StringUtils.right(tableName, 4);
    }
}

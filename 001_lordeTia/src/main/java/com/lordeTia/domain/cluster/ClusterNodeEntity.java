/*
 * Maps one row of the clusterNode table to a JPA entity that records a cluster node: its
 * installation name, node identifier, quartz identifier, last check-in time, node type and
 * scheduler state. It holds no logic beyond accessors; ids come from a table-based generator, and
 * one named query looks a node up by clusterNodeId.
 */
package com.lordeTia.domain.cluster;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.Date;

/**
 * The entity name is also the JPQL name, so the named query's FROM clusterNode depends on it and
 * breaks if it is renamed.
 */
@Entity(name = "clusterNode")
@Table(name = "clusterNode")
@TableGenerator(name = "sequenceGenerator_clusterNode",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "CLUSTER_NODE",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 1
)
@NamedQueries({
        @NamedQuery(name = ClusterNodeEntity.FIND_BY_CLUSTER_NODE_ID, query = "SELECT c FROM clusterNode c where c.clusterNodeId = :clusterNodeId")
})
public class ClusterNodeEntity extends CommonEntity {
    // Same string as QUERY_CLUSTER_NODE_CLUSTER_NODE_ID in the metamodel, so the two must change
    // together; callers bind :clusterNodeId.
    public static final String FIND_BY_CLUSTER_NODE_ID = "clusterNode.clusterNodeId";
    // There is no setter; the generator assigns the value on persist, and it is null before that.
    @Column(name = "id")
    @GeneratedValue(strategy= GenerationType.TABLE, generator = "sequenceGenerator_clusterNode")
    @Id
    private Long id;
    private String installationName;
    private String clusterNodeId;
    private String quartzId;
    private Date checkIn;
    // Stored as the constant's name, so renaming a ClusterNodeType or SchedulerState constant
    // breaks reading existing rows, while reordering constants does not.
    @Enumerated(EnumType.STRING)
    private ClusterNodeType type;
    @Enumerated(EnumType.STRING)
    private SchedulerState schedulerState;
    @Override
    public Long getId() {
        return id;
    }
    public String getInstallationName() {
        return installationName;
    }
    public void setInstallationName(String installationName) {
        this.installationName = installationName;
    }
    public String getClusterNodeId() {
        return clusterNodeId;
    }
    public void setClusterNodeId(String clusterNodeId) {
        this.clusterNodeId = clusterNodeId;
    }
    public ClusterNodeType getType() {
        return type;
    }
    public void setType(ClusterNodeType type) {
        this.type = type;
    }
    public String getQuartzId() {
        return quartzId;
    }
    public void setQuartzId(String quartzId) {
        this.quartzId = quartzId;
    }
    public Date getCheckIn() {
        return checkIn;
    }
    public void setCheckIn(Date checkIn) {
        this.checkIn = checkIn;
    }
    public SchedulerState getSchedulerState() {
        return schedulerState;
    }
    public void setSchedulerState(SchedulerState schedulerState) {
        this.schedulerState = schedulerState;
    }
}

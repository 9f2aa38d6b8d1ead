/*
 * Static JPA metamodel for ClusterNodeEntity. The string constants name its attributes and its
 * named query for string-based criteria code. The volatile fields give typed attribute and query
 * references that the persistence provider fills in when the persistence unit starts, and they
 * stay null until then.
 */
package com.lordeTia.domain.cluster;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ClusterNodeEntity.class)
public abstract class ClusterNodeEntity_ extends CommonEntity_ {
	
	/**
	 * Each string equals a field name in ClusterNodeEntity, because the entity uses field access,
	 * so renaming a field means renaming its string here.
	 */
	public static final String ID = "id";
	public static final String INSTALLATION_NAME = "installationName";
	public static final String CLUSTER_NODE_ID = "clusterNodeId";
	public static final String QUARTZ_ID = "quartzId";
	public static final String CHECK_IN = "checkIn";
	public static final String TYPE = "type";
	public static final String SCHEDULER_STATE = "schedulerState";
	/**
	 * Duplicates ClusterNodeEntity.FIND_BY_CLUSTER_NODE_ID; a change to either leaves the other
	 * naming a query that does not exist.
	 */
	public static final String QUERY_CLUSTER_NODE_CLUSTER_NODE_ID = "clusterNode.clusterNodeId";
	
	public static volatile EntityType<ClusterNodeEntity> class_;
	public static volatile SingularAttribute<ClusterNodeEntity, Long> id;
	public static volatile SingularAttribute<ClusterNodeEntity, String> installationName;
	public static volatile SingularAttribute<ClusterNodeEntity, String> clusterNodeId;
	public static volatile SingularAttribute<ClusterNodeEntity, String> quartzId;
	public static volatile SingularAttribute<ClusterNodeEntity, Date> checkIn;
	public static volatile SingularAttribute<ClusterNodeEntity, ClusterNodeType> type;
	public static volatile SingularAttribute<ClusterNodeEntity, SchedulerState> schedulerState;
	/**
	 * Typed handle to that named query, whose rows are ClusterNodeEntity instances.
	 */
	public static volatile TypedQueryReference<ClusterNodeEntity> _clusterNode_clusterNodeId_;

}

/*
 * Static JPA metamodel for the audit log entity, whose volatile fields the persistence provider
 * fills at startup. The string constants hold its attribute names and the name of a
 * delete-older-than query.
 */
package com.lordeTia.domain.audit;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.TypedQueryReference;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * Static metamodel for {@link AuditEventLogEntity}.
 *
 */
@StaticMetamodel(AuditEventLogEntity.class)
public abstract class AuditEventLogEntity_ extends CommonEntity_ {

  public static final String ID = "id";
  public static final String EVENT = "event";
  public static final String CREATED = "created";
  public static final String CREATED_BY = "createdBy";
  public static final String DATA = "data";
  public static final String CODE = "code";
  /**
   * Name under which that query is referenced; it must match the query's declared name exactly.
   */
  public static final String QUERY_AUDIT_EVENT_LOG__DELETE_OLDER_THAN = "AuditEventLog_DeleteOlderThan";

	public static volatile EntityType<AuditEventLogEntity> class_;
	public static volatile SingularAttribute<AuditEventLogEntity, Long> id;
	public static volatile SingularAttribute<AuditEventLogEntity, String> event;
	public static volatile SingularAttribute<AuditEventLogEntity, Date> created;
	public static volatile SingularAttribute<AuditEventLogEntity, String> createdBy;
	public static volatile SingularAttribute<AuditEventLogEntity, String> data;
	public static volatile SingularAttribute<AuditEventLogEntity, String> code;
	/**
	 * Typed reference to that query, typed to Object rather than to an entity.
	 */
	public static volatile TypedQueryReference<Object> _AuditEventLog_DeleteOlderThan_;

}

/*
 * JPA entity for one audit log row: event, creation time, author, a long data text and a code. Ids
 * come from the SEQUENCE_TABLE_GENERATOR row keyed AUDIT_EVENT_LOG with allocationSize 10, so one
 * table update serves ten new ids. A named bulk delete removes old rows.
 */
package com.lordeTia.domain.audit;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One audited event (sign-in, settings change, synchronization error …) written by
 * DatabaseAuditService and removed by its cleanup after the retention period.
 */
@Entity(name = "auditEventLog")
@Table(name = "auditEventLog")
@TableGenerator(
    name = "sequenceGenerator_auditEventLog",
    table = "SEQUENCE_TABLE_GENERATOR",
    pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "AUDIT_EVENT_LOG",
    valueColumnName = "SEQ_NEXT_VALUE",
    initialValue = 1, allocationSize = 10)
@NamedQueries({
    // A JPQL bulk delete runs directly in the database and skips the persistence context, so
    // entities already loaded are not updated. The comparison is strictly "before", and rows whose
    // created is null never match.
    @NamedQuery(name = AuditEventLogEntity_.QUERY_AUDIT_EVENT_LOG__DELETE_OLDER_THAN,
        query = "DELETE FROM auditEventLog a WHERE a.created < :dateTime") })
public class AuditEventLogEntity extends CommonEntity {

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_auditEventLog")
    private Long id;

    private String event;

    // TIMESTAMP keeps the time of day as well as the date, which the cutoff comparison depends on.
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    private String createdBy;

    // The length only shapes the column when the schema is generated from the entity; it does not
    // check values in Java.
    @Column(length = 65535)
    private String data;

    private String code;

    // Implements CommonEntity's abstract getter, so getEntityId returns this id.
    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

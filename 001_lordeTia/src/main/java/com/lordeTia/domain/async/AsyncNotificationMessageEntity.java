/*
 * Maps one message line attached to an asynchronous job: a type, a required text, a creation time,
 * and a many-to-one link to the owning AsyncNotificationEntity through the notificationId column.
 * Ids come from their own row of the shared generator table.
 */
package com.lordeTia.domain.async;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.Date;

/**
 * Shares SEQUENCE_TABLE_GENERATOR with AsyncNotificationEntity but keeps a separate
 * ASYNC_NOTIFICATION_MESSAGE row, so the two id series advance independently, ten at a time.
 */
@Entity(name = "asyncNotificationMessage")
@Table(name = "asyncNotificationMessage")
@TableGenerator(
        name = "sequenceGenerator_asyncNotificationMessage",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "ASYNC_NOTIFICATION_MESSAGE",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 10
)
public class AsyncNotificationMessageEntity extends CommonEntity {
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_asyncNotificationMessage")
    private Long id;

    /**
     * Owning side of the relation: setting this field, not adding to the parent's messages list,
     * is what writes notificationId.
     */
    @ManyToOne
    @JoinColumn(name = "notificationId")
    private AsyncNotificationEntity notification;

    @Enumerated(EnumType.STRING)
    private AsyncNotificationMessageType type;

    @Column(nullable = false)
    private String message;

    /**
     * No annotation, so it maps to a column named createTime by default; the caller must set it
     * through the setter, and the parent's messages list is sorted by it.
     */
    private Date createTime;

    @Override
    public Long getId() {
        return id;
    }

    public AsyncNotificationEntity getNotification() {
        return notification;
    }

    public void setNotification(AsyncNotificationEntity notification) {
        this.notification = notification;
    }

    public AsyncNotificationMessageType getType() {
        return type;
    }

    public void setType(AsyncNotificationMessageType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}

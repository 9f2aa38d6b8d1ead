/*
 * Maps one tracked asynchronous job to the asyncNotification table: a name, a RUNNING or DONE
 * status, a progress pair of totalCount and totalDone, and an ordered list of message rows that
 * point back to it. Ids come from a shared generator table, and the FIND_BY_NAME named query looks
 * a job up by its name.
 */
package com.lordeTia.domain.async;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.List;

/**
 * Ids are drawn from the ASYNC_NOTIFICATION row of SEQUENCE_TABLE_GENERATOR; with allocationSize
 * 10 the provider reserves ten ids per round trip, so stored ids can show gaps.
 */
@Entity(name = "asyncNotification")
@Table(name = "asyncNotification")
@TableGenerator(
        name = "sequenceGenerator_asyncNotification",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "ASYNC_NOTIFICATION",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 10
)
@NamedQueries({
    // The JPQL refers to the entity name asyncNotification from @Entity, not the class name, so
    // renaming that name must be matched here.
    @NamedQuery(name = AsyncNotificationEntity.FIND_BY_NAME, query = "SELECT a FROM asyncNotification a WHERE a.name = (:name)")
})
public class AsyncNotificationEntity extends CommonEntity {
    public static final String FIND_BY_NAME = "AsyncNotification.findByName";

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_asyncNotification")
    private Long id;

    @Column(name = "asyncName", nullable = false)
    private String name;

    // Stored as the constant's name, so renaming an AsyncNotificationStatus constant stops it
    // matching existing rows.
    @Enumerated(EnumType.STRING)
    private AsyncNotificationStatus status;

    @Column
    private String subName;

    @Column
    private String description;

    // Primitive int in a non-null column, so a new entity starts at 0 rather than null.
    @Column(nullable = false)
    private int totalCount;

    @Column(nullable = false)
    private int totalDone;

    // The message's notification field owns the join column, so a message added only to this list
    // is not linked. Cascade ALL makes persisting or removing the job do the same to its messages,
    // and loading sorts them by createTime ascending.
    @OneToMany(mappedBy = "notification", cascade = CascadeType.ALL)
    @OrderBy("createTime")
    private List<AsyncNotificationMessageEntity> messages;

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AsyncNotificationStatus getStatus() {
        return status;
    }

    public void setStatus(AsyncNotificationStatus status) {
        this.status = status;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalDone() {
        return totalDone;
    }

    public void setTotalDone(int totalDone) {
        this.totalDone = totalDone;
    }

    public List<AsyncNotificationMessageEntity> getMessages() {
        return messages;
    }

    public void setMessages(List<AsyncNotificationMessageEntity> messages) {
        this.messages = messages;
    }
}

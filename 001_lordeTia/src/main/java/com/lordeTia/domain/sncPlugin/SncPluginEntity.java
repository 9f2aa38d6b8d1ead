/*
 * Persists one queue entry that pairs a topic with the id of an item to process. Ids come from a
 * table-backed generator, and the named query reads entries for a single topic back as raw id
 * pairs. Rows are written through the two-argument constructor and read back by topic.
 */
package com.lordeTia.domain.sncPlugin;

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

/**
 * The provider takes ids from the SNC_PLUGIN_QUEUE row of the shared generator table in blocks of
 * ten, so ids can skip values across restarts.
 */
@Entity(name = "sncPlugin")
@Table(name = "sncPlugin")
@TableGenerator(name="sequenceGenerator_sncPlugin",
        table="SEQUENCE_TABLE_GENERATOR",
        pkColumnName="SEQ_TABLE_NAME",
        pkColumnValue="SNC_PLUGIN_QUEUE",
        valueColumnName="SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 10)
@NamedQueries({
        // The query returns Object[] rows of (id, idToProcess) rather than entities, with the
        // highest id first.
        @NamedQuery(name= SncPluginEntity.FIND_BY_TOPIC, query = "SELECT id, idToProcess FROM sncPlugin q WHERE topic = :topic ORDER BY id DESC")
})
public class SncPluginEntity extends CommonEntity {
    public static final String FIND_BY_TOPIC = "findByTopic";

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator="sequenceGenerator_sncPlugin")
    private Long id;

    // The topic is stored as the constant name, not its label, so renaming a constant breaks
    // existing rows.
    @Enumerated(EnumType.STRING)
    private SncPluginTopic topic;

    private Long idToProcess;

    public SncPluginEntity() {}

    // The id is left null so the generator assigns it on persist.
    public SncPluginEntity(SncPluginTopic topic, Long idToProcess) {
        this.topic = topic;
        this.idToProcess = idToProcess;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setEntityId(Long id) {
        this.id = id;
    }

    public SncPluginTopic getTopic() {
        return topic;
    }

    public void setTopic(SncPluginTopic topic) {
        this.topic = topic;
    }

    public Long getIdToProcess() {
        return idToProcess;
    }

    public void setIdToProcess(Long idToProcess) {
        this.idToProcess = idToProcess;
    }
}

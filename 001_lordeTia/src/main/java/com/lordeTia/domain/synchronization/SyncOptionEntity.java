/*
 * JPA entity for one option row of a synchronization: a String key, a String value and a nullable
 * useSystemValue flag, stored in table syncOption. Ids come from a shared table-based generator.
 * Each row links to its owning SynchronizationEntity through the lazy sync reference. The named
 * bulk delete removes the options of a whole set of synchronizations in one statement.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

/**
 * JPQL must use the entity name syncOption rather than the class name, as the delete query below
 * does. Ids are drawn from the SYNCOPTION row of SEQUENCE_TABLE_GENERATOR, and allocationSize 10
 * means one update of that row reserves a block of ten ids.
 */
@Entity(name = "syncOption")
@Table(name = "syncOption")
@TableGenerator(
        name = "sequenceGenerator_syncOption",
        table = "SEQUENCE_TABLE_GENERATOR",
        pkColumnName = "SEQ_TABLE_NAME",
        pkColumnValue = "SYNCOPTION",
        valueColumnName = "SEQ_NEXT_VALUE",
        initialValue = 1,
        allocationSize = 10
)
@NamedQueries(
        {
                // The bulk JPQL delete runs directly in the database, so option instances already
                // loaded in the persistence context stay there and no entity lifecycle callbacks
                // fire for the removed rows.
                @NamedQuery(name = SyncOptionEntity.DELETE_BY_SYNC_IDS, query = "DELETE FROM syncOption o WHERE o.sync.id IN (:syncIds)")
        }
)
public class SyncOptionEntity extends CommonEntity {

        // Pass this name to createNamedQuery and bind syncIds as a collection of synchronization
        // ids.
        public static final String DELETE_BY_SYNC_IDS = "SyncOptionEntity.deleteBySyncIds";

        @Id
        @Column(name = "id")
        @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_syncOption")
        private Long id;

        // The field key is stored in column optionKey, so native SQL must use that column name
        // while JPQL uses key.
        @Column(name = "optionKey")
        private String key;

        // Has no @Column, so its column name defaults to the field name.
        private String value;

        // Boolean wrapper, so null is a third state besides true and false.
        private Boolean useSystemValue;

        // Lazy many-to-one: getSync may return an uninitialized proxy, which needs an open
        // persistence context to be read.
        @ManyToOne(fetch = FetchType.LAZY)
        private SynchronizationEntity sync;

        // JPA needs this no-argument constructor; it leaves key, value and flag null.
        public SyncOptionEntity() {
                this(null, null, null);
        }

        // Leaves sync null until setSync is called; the id is assigned by the generator on
        // persist.
        public SyncOptionEntity(String key, String value, Boolean useSystemValue) {

                this.key = key;
                this.value = value;
                this.useSystemValue = useSystemValue;
        }

        // Implements the CommonEntity accessor so shared code can read this entity's generated id.
        @Override
        public Long getId() {
                return this.id;
        }

        public void setEntityId(Long id) {
                this.id = id;
        }

        public String getKey() {
                return key;
        }

        public void setKey(String key) {
                this.key = key;
        }

        public String getValue() {
                return value;
        }

        public void setValue(String value) {
                this.value = value;
        }

        public void setUseSystemValue(Boolean useSystemValue) {
                this.useSystemValue = useSystemValue;
        }

        public Boolean getUseSystemValue() {
                return useSystemValue;
        }

        public SynchronizationEntity getSync() {
                return sync;
        }

        public void setSync(SynchronizationEntity sync) {
                this.sync = sync;
        }
}

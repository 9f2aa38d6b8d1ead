/*
 * Persists one statistic value per row, tagged with a StatsCountType and optionally with a
 * reference id and a record count, and reads the rows back through three named JPQL queries that
 * filter by type. Ids come from the shared SEQUENCE_TABLE_GENERATOR table, row STATS_COUNT,
 * reserved ten at a time.
 */
package com.lordeTia.domain.stats;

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
 * Each entity keeps its own row in the shared generator table, picked by pkColumnValue. With
 * allocationSize 10 the provider takes a block of ten ids per table access, so stored ids need not
 * be consecutive.
 */
@Entity(name = "statsCount")
@Table(name = "statsCount")
@TableGenerator(
    name = "sequenceGenerator_statsCount",
    table = "SEQUENCE_TABLE_GENERATOR",
    pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "STATS_COUNT",
    valueColumnName = "SEQ_NEXT_VALUE",
    initialValue = 1, allocationSize = 10)
@NamedQueries({
    // The first two queries share the :type filter and sort by count descending, so the largest
    // count comes first. One returns whole entities and the other only the count values as Long.
    // The third returns every row matching both :type and :referenceId, and nothing here makes
    // that pair unique.
    @NamedQuery(name = StatsCountEntity.FIND_COUNTS_BY_TYPE,
        query = "SELECT sc FROM statsCount sc WHERE type = :type ORDER BY sc.count desc"),
    @NamedQuery(name = StatsCountEntity.FIND_NUMBERS_BY_TYPE,
        query = "SELECT sc.count FROM statsCount sc WHERE type = :type ORDER BY sc.count desc"),
    @NamedQuery(name = StatsCountEntity.FIND_BY_TYPE_AND_REFERENCE_ID,
        query = "SELECT sc FROM statsCount sc WHERE type = :type AND referenceId = :referenceId") })
public class StatsCountEntity extends CommonEntity {

    // These strings must equal the @NamedQuery names above and the query constants in
    // StatsCountEntity_. The type-and-reference query is registered as
    // StatsCountEntity.findByType.
    public static final String FIND_BY_TYPE_AND_REFERENCE_ID = "StatsCountEntity.findByType";
    public static final String FIND_COUNTS_BY_TYPE = "StatsCountEntity.findCountsByType";
    public static final String FIND_NUMBERS_BY_TYPE = "StatsCountEntity.findNumbersByType";

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_statsCount")
    private Long id;

    // The column stores the constant's name, so renaming a StatsCountType constant leaves old rows
    // unreadable, while reordering the constants is harmless.
    @Enumerated(EnumType.STRING)
    private StatsCountType type;

    private Enum<?> subtype;

    private Long referenceId;

    private Long count;

    private Long numberOfRecords;

    public StatsCountEntity() {
    }

    // Leaves numberOfRecords null.
    public StatsCountEntity(StatsCountType type, Long count) {
        this(type, count, null);
    }

    public StatsCountEntity(StatsCountType type, Long count, Long numberOfRecords) {
        this.type = type;
        this.count = count;
        this.numberOfRecords = numberOfRecords;
    }

    @Override
    public Long getId() {
        return id;
    }

    public StatsCountType getType() {
        return type;
    }

    public void setType(StatsCountType type) {
        this.type = type;
    }

    public Enum<?> getSubtype() {
        return subtype;
    }

    public void setSubtype(Enum<?> subtype) {
        this.subtype = subtype;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getNumberOfRecords() {
        return numberOfRecords;
    }

    public void setNumberOfRecords(Long numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(Long referenceId) {
        this.referenceId = referenceId;
    }
}

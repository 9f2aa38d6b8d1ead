/*
 * JPA entity for a tag with a unique name and a colour, linked many-to-many to synchronizations.
 * The tags field of SynchronizationEntity owns the link, so tagging is stored only when that side
 * changes. Named queries find a tag by name and list one synchronization's tags sorted by name.
 * Ids come from SEQUENCE_TABLE_GENERATOR under TAG, one per table update.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.Objects;
import java.util.Set;

/**
 * A user-defined label (name and colour) attached to synchronizations. Tags are unique by name,
 * and equality follows the name, as TagServiceImpl matches tags by name.
 */
@Entity(name = "tag")
@Table(name = "tag")
@TableGenerator(
    name = "sequenceGenerator_tag",
    table = "SEQUENCE_TABLE_GENERATOR",
    pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "TAG",
    valueColumnName = "SEQ_NEXT_VALUE",
    initialValue = 1, allocationSize = 1)
@NamedQueries({
    // Because name is unique, this returns at most one tag.
    @NamedQuery(name = TagEntity_.QUERY_TAG_ENTITY_FIND_BY_NAME, query = "SELECT t FROM tag t WHERE t.name = :name"),
    @NamedQuery(name = TagEntity_.QUERY_TAG_ENTITY_FIND_BY_SYNC_ID,
        query = "SELECT t FROM tag t JOIN t.synchronizations s WHERE s.id = :id ORDER BY t.name") })
public class TagEntity extends CommonEntity {

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_tag")
    private Long id;

    // The unique constraint is created only when the schema is generated from the entity. Saving a
    // second tag with the same name then fails in the database.
    @Column(unique = true)
    private String name;

    private String color;

    // Inverse side: adding to this set alone writes no join row. ManyToMany loads lazily by
    // default.
    @ManyToMany(mappedBy = "tags")
    private Set<SynchronizationEntity> synchronizations;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Set<SynchronizationEntity> getSynchronizations() {
        return synchronizations;
    }

    public void setSynchronizations(Set<SynchronizationEntity> synchronizations) {
        this.synchronizations = synchronizations;
    }

    // Equality uses only the name, so two unsaved tags named "prod" are equal and a HashSet keeps
    // one of them. Two tags with null names are also equal. Renaming a tag held in a hash set
    // changes its hash and breaks lookups.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof pattern makes a null or foreign argument return false.
        return o instanceof TagEntity other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}

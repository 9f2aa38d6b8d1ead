/*
 * JPA entity for a mirror database endpoint: a unique name, a default flag and an endpoint type
 * stored by name. Its named queries look endpoints up by default flag, name and type, order them
 * to pick a primary one, and go through synchronization rows to count, or resolve, the endpoint
 * referenced as mirrorDb or mirrorFs. Query text is built from the MirrorDbEntity_ constants, so
 * attribute renames must be made in both places.
 */
package com.lordeTia.domain.database;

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

import org.hibernate.annotations.BatchSize;

@Entity(name = "mirrorDb")
@Table(name = "mirror_db")
@TableGenerator(name = "sequenceGenerator_mirrorDb", table = "SEQUENCE_TABLE_GENERATOR", pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "MIRRORDB", valueColumnName = "SEQ_NEXT_VALUE", initialValue = 1, allocationSize = 1)
@NamedQueries({
        // Returns every row with the flag set; this mapping places no unique constraint on the
        // flag.
        @NamedQuery(name = MirrorDbEntity.FIND_DEFAULT, query = "SELECT m" +
                " FROM mirrorDb m" +
                " WHERE m." + MirrorDbEntity_.IS_DEFAULT_DATABASE + " = true"
        ),
        @NamedQuery(name = MirrorDbEntity.FIND_PRIMARY_DB, query = "SELECT m" +
                " FROM mirrorDb m" +
                " ORDER BY m." + MirrorDbEntity_.TYPE + " ASC, m." + MirrorDbEntity_.ID + " ASC"
        ),
        @NamedQuery(name = MirrorDbEntity.USAGE_COUNT_BY_ID, query = "SELECT COUNT(" + "" + "s)" +
                " FROM synchronization s" +
                " WHERE s.mirrorDb." + MirrorDbEntity_.ID + " = :" + MirrorDbEntity_.ID +
                " or s.mirrorFs." + MirrorDbEntity_.ID + " = :" + MirrorDbEntity_.ID
        ),
        @NamedQuery(name = MirrorDbEntity.FIND_BY_NAME, query = "SELECT m" +
                " FROM mirrorDb m" +
                " WHERE m." + MirrorDbEntity_.NAME + " = (:" + MirrorDbEntity_.NAME + ")"
        ),
        @NamedQuery(name = MirrorDbEntity.FIND_BY_TYPE, query = "SELECT m" +
                " FROM mirrorDb m" +
                " WHERE m." + MirrorDbEntity_.TYPE + " = (:" + MirrorDbEntity_.TYPE + ")"
        ),
        @NamedQuery(name = MirrorDbEntity.FIND_ID_BY_SYNC_ID, query = "SELECT COALESCE(" +
                "s.mirrorDb." + MirrorDbEntity_.ID + ", " +
                "s.mirrorFs." + MirrorDbEntity_.ID + ")" +
                " FROM synchronization s" +
                " WHERE s.id = :id"),
        @NamedQuery(name = MirrorDbEntity.FIND_IDS_BY_TYPE, query = "SELECT m." + MirrorDbEntity_.ID +
                " FROM mirrorDb m" +
                " WHERE m." + MirrorDbEntity_.TYPE + " = :" + MirrorDbEntity_.TYPE
        ),
        @NamedQuery(name = MirrorDbEntity.FIND_ALL_NON_DEFAULT, query = "SELECT m" +
                " FROM mirrorDb m" +
                " WHERE m." + MirrorDbEntity_.IS_DEFAULT_DATABASE + " = false" +
                " ORDER BY m." + MirrorDbEntity_.ID + " ASC"
        )
})
@BatchSize(size = 200)
public class MirrorDbEntity extends CommonEntity {

    // Each name must stay equal to the matching QUERY_ constant in MirrorDbEntity_.
    public static final String FIND_DEFAULT = "MirrorDbEntity.findDefault";
    public static final String FIND_PRIMARY_DB = "MirrorDbEntity.findPrimaryDb";
    public static final String FIND_ALL_NON_DEFAULT = "MirrorDbEntity.findAllNonDefault";
    public static final String USAGE_COUNT_BY_ID = "MirrorDbEntity.usageCountById";
    public static final String FIND_ID_BY_SYNC_ID = "MirrorDbEntity.findIdBySyncId";
    public static final String FIND_IDS_BY_TYPE = "MirrorDbEntity.findIdsByType";
    public static final String FIND_BY_NAME = "MirrorDbEntity.findByName";
    public static final String FIND_BY_TYPE = "MirrorDbEntity.findByType";

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_mirrorDb")
    private Long id;

    // A duplicate name fails at flush with a constraint violation from the database.
    @Column(nullable = false, unique = true)
    private String name;

    // Primitive, so it is never null and new instances start as false.
    @Column(name = "isDefaultDatabase")
    private boolean isDefaultDatabase;

    // Stored as the constant name, so renaming an EndpointType constant leaves existing rows
    // unreadable, while reordering constants does not change stored values.
    @Enumerated(EnumType.STRING)
    private EndpointType type;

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

    public boolean getIsDefaultDatabase() {
        return isDefaultDatabase;
    }

    public void setIsDefaultDatabase(boolean isDefaultDatabase) {
        this.isDefaultDatabase = isDefaultDatabase;
    }

    public EndpointType getType() {
        return type;
    }

    public void setType(EndpointType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Uses only scalar fields and so never triggers lazy loading; the type is printed under
        // the label connectionType.
        return "id: " + this.id + ", name: " + this.name + ", is default database: " + this.isDefaultDatabase + ", connectionType: " + this.type;
    }

}

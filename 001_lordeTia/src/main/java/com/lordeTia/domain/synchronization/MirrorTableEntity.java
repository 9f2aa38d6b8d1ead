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
import jakarta.persistence.Transient;

import java.util.Objects;

/**
 * With allocationSize 1, every insert reads and updates the MIRROR_TABLE row of the shared
 * generator table.
 */
@Entity(name = "mirrorTable")
@Table(name = "mirrorTable")
@TableGenerator(
    name = "sequenceGenerator_mirrorTable",
    table = "SEQUENCE_TABLE_GENERATOR",
    pkColumnName = "SEQ_TABLE_NAME", pkColumnValue = "MIRROR_TABLE",
    valueColumnName = "SEQ_NEXT_VALUE",
    initialValue = 1, allocationSize = 1)
@NamedQueries({
    // The COALESCE compares :mirrorDbId with the mirrorDb id, or with the mirrorFs id when there
    // is no mirrorDb. FIND_ALL_NAMES_AND_SYNC_ID passes the synchronization's id mt.sync.id to the DTO. The
    // DELETE and UPDATE queries are bulk statements that do not change entities already loaded.
    @NamedQuery(name = MirrorTableEntity.COUNT_BY_NAME_AND_DB_ID,
        query = "SELECT count(*)\n"
            + "FROM mirrorTable mt JOIN synchronization s ON mt.sync = s\n"
            + "WHERE mt.name = :name "
            + "AND COALESCE(s.mirrorDb.id, s.mirrorFs.id) = :mirrorDbId\n"),
    @NamedQuery(name = MirrorTableEntity.FIND_ALL_NAMES_AND_SYNC_ID,
        query = "SELECT new com.lordeTia.dao.dto.MirrorTableNameAndSyncId(mt.name, mt.sync.id) "
            + "FROM mirrorTable mt"),
    @NamedQuery(name = MirrorTableEntity.DELETE_BY_SYNC_IDS,
        query = "DELETE FROM mirrorTable mt "
            + "WHERE mt.sync.id IN (:syncIds)"),
    @NamedQuery(name = MirrorTableEntity.CLEAR_TMP_NAME_BY_SYNC_ID,
        query = "UPDATE mirrorTable mt "
            + "SET tmpName = null "
            + "WHERE mt.sync.id = :syncId"),
    @NamedQuery(name = MirrorTableEntity.FIND_BY_SYNC_ID,
        query = "SELECT mt "
            + "FROM mirrorTable mt "
            + "WHERE mt.sync.id = :syncId") })
public class MirrorTableEntity extends CommonEntity {
    //@checkstyle:constantname off

    /**
     * Mirror table name, mirrorDb or mirrorFs id
     * Returns count of rows of mirror tables with the same name and mirror database id
     */
    public static final String COUNT_BY_NAME_AND_DB_ID = "MirrorTableEntity.countByNameAndDbId";

    /**
     * Returns names and ids of all mirror tables
     */
    public static final String FIND_ALL_NAMES_AND_SYNC_ID = "MirrorTableEntity.findAllNamesAndSyncId";

    /**
     * List<Long> with Synchronization ids
     * Deletes all mirrorTables with given ids of a Synchronizations.
     */
    public static final String DELETE_BY_SYNC_IDS = "MirrorTableEntity.deleteBySyncIds";

    /**
     * Synchronization ID
     * Clears tmpName of the mirror tables of the synchronization specified by the synchronization id
     */
    public static final String CLEAR_TMP_NAME_BY_SYNC_ID = "MirrorTableEntity.clearTmpNameBySyncId";

    /**
     * Synchronization ID
     * Finds mirror table entity by the synchronization id
     */
    public static final String FIND_BY_SYNC_ID = "MirrorTableEntity.findBySyncId";
    //@checkstyle:constantname on
    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_mirrorTable")
    private Long id;
    // Loaded on first access. Calling getSync after the persistence context has closed can fail.
    @ManyToOne(fetch = FetchType.LAZY)
    private SynchronizationEntity sync;
    @Column
    private String name = "";
    // CLEAR_TMP_NAME_BY_SYNC_ID writes null straight to the database without going through
    // setTmpName, so a loaded entity can still hold null here.
    private String tmpName = "";
    /**
     * Sys id of the shard schedule this mirror table belongs to
     */
    private String shardScheduleSysId;

    public MirrorTableEntity() {
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setEntityId(Long id) {
        this.id = id;
    }

    public SynchronizationEntity getSync() {
        return sync;
    }

    public void setSync(SynchronizationEntity sync) {
        this.sync = sync;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // null is stored as "", so a name set through here is never null.
        this.name = Objects.requireNonNullElse(name, "");
    }

    public String getTmpName() {
        return tmpName;
    }

    // Not persisted. Example: tmpName "t_tmp" gives "t_tmpresume".
    public @Transient String getTmpNameResume() {
        return tmpName + "resume";
    }

    /**
     * If {@code tmpName} is null, {@code ""} value is used instead.
     */
    public void setTmpName(String tmpName) {
        this.tmpName = Objects.requireNonNullElse(tmpName, "");
    }

    public String getShardScheduleSysId() {
        return shardScheduleSysId;
    }

    public void setShardScheduleSysId(String shardScheduleSysId) {
        this.shardScheduleSysId = shardScheduleSysId;
    }
}

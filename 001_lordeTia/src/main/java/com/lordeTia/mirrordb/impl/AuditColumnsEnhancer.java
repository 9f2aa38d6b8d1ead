/*
 * Adds the audit columns a mirror column set lacks: created-on and updated-on for every delete
 * type, deleted-on for soft deletes, and a delete-flag column for soft deletes that use a flag
 * column. Column definitions come from AuditColumnsConfig, while the flag column's name and value
 * kind come from properties read through PropertiesAccessor. enhance checks each candidate by name
 * against the incoming set and copies the set only when at least one column will be added.
 */
package com.lordeTia.mirrordb.impl;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.db.DeleteType;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.Optional;
import java.util.function.BiConsumer;

public class AuditColumnsEnhancer {
    private final AuditColumnsConfig auditColumnsConfig;
    private final PropertiesAccessor propertiesAccessor;

    public AuditColumnsEnhancer(AuditColumnsConfig auditColumnsConfig, PropertiesAccessor propertiesAccessor) {
        this.auditColumnsConfig = auditColumnsConfig;
        this.propertiesAccessor = propertiesAccessor;
    }

    /**
     * The input set is never changed. When every candidate name is already present, the same
     * instance comes back; otherwise a copy with the missing columns does. For example, a set
     * already holding created-on and updated-on, with a non-soft delete type, is returned as is.
     */
    public MirrorColumns enhance(MirrorColumns mirrorColumns, DeleteConfig deleteConfig) {
        MirrorColumn createdOnAuditColumn = MirrorColumn.getCreatedOnAuditColumn(auditColumnsConfig);
        MirrorColumn updatedOnAuditColumn = MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig);
        // The deletedOn audit column is only needed for soft deletes
        Optional<MirrorColumn> deletedOnAuditColumn = deleteConfig.getDeleteType() == DeleteType.SOFT
                ? Optional.of(MirrorColumn.getDeletedOnAuditColumn(auditColumnsConfig))
                : Optional.empty();
        Optional<MirrorColumn> deleteOnFlagAuditColumn = getSoftDeleteFlag(deleteConfig);

        boolean addCreatedOnAuditColumn = mirrorColumns.getColumn(createdOnAuditColumn.getName()) == null;
        boolean addUpdatedOnAuditColumn = mirrorColumns.getColumn(updatedOnAuditColumn.getName()) == null;
        boolean addDeletedOnAuditColumn = deletedOnAuditColumn.isPresent()
                && mirrorColumns.getColumn(deletedOnAuditColumn.get().getName()) == null;
        boolean addDeletedOnFlagAuditColumn = deleteOnFlagAuditColumn.isPresent()
                && mirrorColumns.getColumn(deleteOnFlagAuditColumn.get().getName()) == null;


        // A copy is made only when some audit column is to be added. When none is needed, the passed
        // instance itself is used and returned.
        MirrorColumns mirrorColumnsEnhanced =
                addCreatedOnAuditColumn || addUpdatedOnAuditColumn || addDeletedOnAuditColumn
                        || addDeletedOnFlagAuditColumn ? mirrorColumns.getCopy() : mirrorColumns;

        // Writes only to the chosen set, and the flags above gate it, so a column already present
        // by name is not added a second time.
        BiConsumer<MirrorColumn, Boolean> addColumn = (auditColumn, add) -> {
            if (add) {
                mirrorColumnsEnhanced.add(auditColumn);
            }
        };

        addColumn.accept(createdOnAuditColumn, addCreatedOnAuditColumn);
        addColumn.accept(updatedOnAuditColumn, addUpdatedOnAuditColumn);
        deletedOnAuditColumn.ifPresent(mirrorColumn -> addColumn.accept(mirrorColumn, addDeletedOnAuditColumn));
        deleteOnFlagAuditColumn.ifPresent(mirrorColumn -> addColumn.accept(mirrorColumn, addDeletedOnFlagAuditColumn));

        return mirrorColumnsEnhanced;
    }

    /**
     * Yields a column only for soft deletes that use a flag column. The custom name is read from a
     * property with an empty-string default and handed unchanged to
     * MirrorColumn.getDeletedFlagAuditColumn.
     */
    public Optional<MirrorColumn> getSoftDeleteFlag(DeleteConfig deleteConfig) {
        if (deleteConfig.getDeleteType() == DeleteType.SOFT && deleteConfig.isUseFlagColumn()) {
            String customName = propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.name", "");
            return Optional.of(MirrorColumn.getDeletedFlagAuditColumn(auditColumnsConfig, customName));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Reads how the delete flag is stored from a property, with BOOLEAN as the default value.
     */
    public DeleteConfig.DeleteFlagColumnValue getDeleteFlagValue() {
        return propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.value", DeleteConfig.DeleteFlagColumnValue.class, DeleteConfig.DeleteFlagColumnValue.BOOLEAN);
    }


}

/*
 * Computes which delete types the settings form may offer for a synchronized entity. Two static
 * tables keyed by SyncType, an entity type plus a view synchronization mode, hold the choices: one
 * includes deprecated delete types, and the other is derived from it with those removed. Both
 * entity-based and type-based get overloads funnel into the four-argument version. That version
 * handles archive types first, then looks up a table, then falls back to all non-deprecated types.
 * Last, it drops DIFF and FAST_DIFF for certain mirror database types.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;

@Component
public class AvailableDeleteTypes {

    private final MirrorDatabases mirrorDatabases;

    public AvailableDeleteTypes(final MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    /**
     * Map key pairing an entity type with a view mode. Every non-view key is built with a null
     * mode, so lookups for those types must pass null to find an entry.
     */
    private static class SyncType {

        final SnowEntityDefinitionType snowEntityDefinitionType;
        final ViewSynchronizationType viewSynchronizationType;

        public SyncType(final SnowEntityDefinitionType snowEntityDefinitionType,
            final ViewSynchronizationType viewSynchronizationType) {
            this.snowEntityDefinitionType = snowEntityDefinitionType;
            this.viewSynchronizationType = viewSynchronizationType;
        }

        public SyncType(final SnowEntityDefinitionType snowEntityDefinitionType) {
            this(snowEntityDefinitionType, null);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final SyncType syncType = (SyncType) o;

            // Enum fields compare by identity, and null equals null, so a key such as (TABLE,
            // null) matches another (TABLE, null).
            return snowEntityDefinitionType == syncType.snowEntityDefinitionType && viewSynchronizationType == syncType.viewSynchronizationType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(snowEntityDefinitionType, viewSynchronizationType);
        }
    }

    /**
     * TABLE offers every DeleteType and a full view can only truncate. BACKUP_ATTACHMENT maps to
     * an empty list, which get returns as it is, because a present key never reaches the fallback.
     */
    private static final ImmutableMap<SyncType, ImmutableList<DeleteType>> deleteTypesWithDeprecated
        = ImmutableMap.<SyncType, ImmutableList<DeleteType>>builder()
        .put(
            new SyncType(SnowEntityDefinitionType.TABLE),
            ImmutableList.copyOf(DeleteType.values())
        )
        .put(
            new SyncType(SnowEntityDefinitionType.VIEW, ViewSynchronizationType.FULL),
            ImmutableList.of(DeleteType.TRUNCATE)
        )
        .put(
            new SyncType(SnowEntityDefinitionType.VIEW, ViewSynchronizationType.INCREMENTAL),
            ImmutableList.of(DeleteType.AUDIT, DeleteType.DIFF, DeleteType.NONE)
        )
        .put(
            new SyncType(SnowEntityDefinitionType.BACKUP),
            ImmutableList.of(DeleteType.AUDIT, DeleteType.NONE)
        )
        .put(
            new SyncType(SnowEntityDefinitionType.BACKUP_ATTACHMENT),
            ImmutableList.of()
        )
        .put(
            new SyncType(SnowEntityDefinitionType.ATTACHMENT),
            ImmutableList.of(DeleteType.DIFF, DeleteType.TRUNCATE, DeleteType.NONE)
        )
        .build();

    /**
     * Same keys as above, with each value in DeleteType.DEPRECATED filtered out of every list.
     * ImmutableMap and ImmutableList keep encounter order, so the remaining delete types stay in
     * their listed order.
     */
    private static final ImmutableMap<SyncType, ImmutableList<DeleteType>> deleteTypes
        = (ImmutableMap<SyncType, ImmutableList<DeleteType>>) deleteTypesWithDeprecated
        .entrySet()
        .stream()
        .map(
            e -> Map.entry(
                e.getKey(),
                e.getValue()
                    .stream()
                    .filter(Predicate.not(DeleteType.DEPRECATED::contains))
                    .collect(ImmutableList.toImmutableList())
            )
        )
        .collect(ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue));

    public ImmutableList<DeleteType> get(final SnowObjectEntity snowObjectEntity, final DeleteType oldDeleteType, final Long mirrorDbId) {
        ViewSynchronizationType viewSynchronizationType = null;
        // Views are looked up with INCREMENTAL or FULL; any other entity is looked up with null.
        if (snowObjectEntity.isIncrementalView()) {
            viewSynchronizationType = ViewSynchronizationType.INCREMENTAL;
        } else if (snowObjectEntity.getType() == SnowEntityDefinitionType.VIEW) {
            viewSynchronizationType = ViewSynchronizationType.FULL;
        }
        return get(snowObjectEntity.getType(), viewSynchronizationType, oldDeleteType, mirrorDbId);
    }

    /**
     * For callers without a view mode. A VIEW passed here finds no key, since view keys always
     * carry a mode, and falls back to ALL_WITHOUT_DEPRECATED.
     */
    public ImmutableList<DeleteType> get(
        final SnowEntityDefinitionType snowEntityDefinitionType,
        final DeleteType oldDeleteType,
        final Long mirrorDbId
    ) {
        return get(snowEntityDefinitionType, null, oldDeleteType, mirrorDbId);
    }

    public ImmutableList<DeleteType> get(
        final SnowEntityDefinitionType snowEntityDefinitionType,
        final ViewSynchronizationType viewSynchronizationType,
        final DeleteType oldDeleteType,
        final Long mirrorDbId
    ) {
        // Archive types skip the tables and the mirror database check; they get only NONE.
        if (SnowEntityDefinitionType.ARCHIVE_AND_ARCHIVE_ATTACHMENT_SET.contains(snowEntityDefinitionType)) {
            return ImmutableList.of(DeleteType.NONE);
        }

        ImmutableList<DeleteType> result = null;
        final SyncType syncType = new SyncType(snowEntityDefinitionType, viewSynchronizationType);
        // An existing deprecated setting stays selectable. For example, a TABLE whose old delete
        // type is in DEPRECATED gets the unfiltered list, so the current value is still shown.
        // With no old value, or with a non-deprecated one, the filtered table is used.
        if (
            oldDeleteType != null
                && DeleteType.DEPRECATED.contains(oldDeleteType)
                && deleteTypesWithDeprecated.containsKey(syncType)
        ) {
            result = deleteTypesWithDeprecated.get(syncType);
        } else if (deleteTypes.containsKey(syncType)) {
            result = deleteTypes.get(syncType);
        }

        // Reached only for keys absent from the tables, such as VIEW with a null mode; an empty
        // list found in a table does not end up here.
        if (result == null) {
            result = DeleteType.ALL_WITHOUT_DEPRECATED;
        }

        // A null mirrorDbId skips this step. Otherwise the id is resolved through MirrorDatabases,
        // and the configured type must be one DatabaseType reports as not a database but requiring
        // a connection.
        if (
            mirrorDbId != null
                && !DatabaseType.isDatabase(mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDbConfiguration().getMirrorDbType())
                && DatabaseType.requiresDbConnection(mirrorDatabases.findByMirrorDbId(mirrorDbId).getMirrorDbConfiguration().getMirrorDbType())) {
            // Removes both diff-based strategies and keeps the rest in order. The result can be
            // empty, for example for a full view that only has TRUNCATE.
            result = result.stream().filter(it -> it != DeleteType.DIFF && it != DeleteType.FAST_DIFF).collect(ImmutableList.toImmutableList());
        }

        return result;
    }
}

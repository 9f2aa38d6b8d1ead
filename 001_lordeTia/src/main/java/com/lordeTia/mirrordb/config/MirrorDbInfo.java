/*
 * Describes one mirror endpoint and offers static helpers that pick a primary entry from a list of
 * such descriptions. When the record is used as a Spring component, its values are bound from
 * mirrorDbContext.* properties. The findPrimary helpers first look for a default entry of the
 * wanted endpoint types, in list order. Only when there is none do they fall back to an ordering
 * that puts LOCAL entries before the others, with ids ascending inside each group. The findIdOf
 * helpers unwrap those results and return null instead of an empty Optional.
 */
package com.lordeTia.mirrordb.config;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.database.EndpointType;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public record MirrorDbInfo(@Value("${mirrorDbContext.dbId}") Long id,
                           @Value("${mirrorDbContext.dbAlias}") String alias,
                           @Value("${mirrorDbContext.dbIsDefault}") boolean isDefault,
                           @Value("${mirrorDbContext.type}") DatabaseType type,
                           @Value("${mirrorDbContext.endpointType}") EndpointType endpointType) {

    @Override
    public String toString() {
        // The label "type" shows the endpoint type's code, not the database type, and it is empty
        // when endpointType is null.
        return "id: " + id +
            ", alias: " + alias +
            ", is default database: " + isDefault +
            ", type: " + (endpointType != null ? endpointType.getCode() : "");
    }

    /**
     * Takes the first entry flagged default in list order, whatever its endpoint type, and is
     * empty when no entry is flagged.
     */
    public static Optional<MirrorDbInfo> findDefaultEndpoint(final List<MirrorDbInfo> infos) {
        return infos.stream().filter(MirrorDbInfo::isDefault).findFirst();
    }

    public static Optional<MirrorDbInfo> findPrimaryDatabase(final List<MirrorDbInfo> infos) {
        return findPrimaryEndpoint(infos, Set.of(EndpointType.DATABASE));
    }

    public static Optional<MirrorDbInfo> findPrimaryFileSystem(final List<MirrorDbInfo> infos) {
        return findPrimaryEndpoint(infos, Set.of(EndpointType.FILE_SYSTEM));
    }

    public static Optional<MirrorDbInfo> findPrimaryEndpoint(final List<MirrorDbInfo> infos) {
        return findPrimaryEndpoint(infos, Set.of(EndpointType.DATABASE, EndpointType.FILE_SYSTEM));
    }

    private static Optional<MirrorDbInfo> findPrimaryEndpoint(final List<MirrorDbInfo> infos,
                                                              final Set<EndpointType> endpointTypes) {
        // A matching default entry wins even over LOCAL entries, and it is taken in the given list
        // order, not the sorted order.
        final Optional<MirrorDbInfo> defaultMirrorDbId = findDefaultEndpoint(infos, endpointTypes);
        if (defaultMirrorDbId.isPresent()) {
            return defaultMirrorDbId;
        }
        // The first sort orders by ascending id, so ids must be non-null. The second sort is
        // stable on this ordered stream, so it only moves LOCAL entries ahead and keeps id order
        // inside each group. Example with no defaults: ids 5 (non-LOCAL, DATABASE), 2 (LOCAL,
        // FILE_SYSTEM) and 3 (LOCAL, DATABASE) become 2, 3, 5, and the DATABASE lookup returns 3.
        final List<MirrorDbInfo> sortedInfos = infos.stream()
            .sorted(Comparator.comparing(MirrorDbInfo::id))
            // LOCAL entries first, keeping the id order otherwise
            .sorted((o1, o2) -> {
                if ((o1.type() == DatabaseType.LOCAL) == (o2.type() == DatabaseType.LOCAL)) {
                    return 0;
                }
                if (o1.type() == DatabaseType.LOCAL) {
                    return -1;
                }
                // never both types are local
                return 1;
            }).toList();
        final Predicate<MirrorDbInfo> endpointFilter = it -> endpointTypes.contains(it.endpointType());
        return find(sortedInfos, endpointFilter);
    }

    /**
     * Both conditions must hold, so a default entry of another endpoint type is ignored here and
     * the caller falls through to the sorted search.
     */
    private static Optional<MirrorDbInfo> findDefaultEndpoint(final List<MirrorDbInfo> infos, final Set<EndpointType> endpointTypes) {
        final Predicate<MirrorDbInfo> defaultDbFilter = MirrorDbInfo::isDefault;
        final Predicate<MirrorDbInfo> endpointFilter = it -> endpointTypes.contains(it.endpointType());
        return find(infos, defaultDbFilter.and(endpointFilter));
    }

    public static Long findIdOfPrimaryDatabase(final List<MirrorDbInfo> infos) {
        return findIdOf(findPrimaryDatabase(infos));
    }

    public static Long findIdOfPrimaryFileSystem(final List<MirrorDbInfo> infos) {
        return findIdOf(findPrimaryFileSystem(infos));
    }

    public static Long findIdOfPrimaryEndpoint(final List<MirrorDbInfo> infos) {
        return findIdOf(findPrimaryEndpoint(infos));
    }

    /**
     * Only the database type is checked: the result is the lowest id whose type is LOCAL, whatever
     * its endpoint type or default flag, or null if there is none.
     */
    public static Long findIdOfPrimaryLocalFileSystem(final List<MirrorDbInfo> infos) {
        return infos.stream()
            .sorted(Comparator.comparing(MirrorDbInfo::id))
            .filter(it -> it.type() == DatabaseType.LOCAL)
            .findFirst()
            .map(MirrorDbInfo::id)
            .orElse(null);
    }

    /**
     * Turns an empty result into null, so callers of the findIdOf helpers must check for null.
     */
    private static Long findIdOf(final Optional<MirrorDbInfo> mirrorDbInfo) {
        return mirrorDbInfo
            .map(MirrorDbInfo::id)
            .orElse(null);
    }

    private static Optional<MirrorDbInfo> find(final List<MirrorDbInfo> infos,
                                               final Predicate<MirrorDbInfo> predicate) {
        return infos.stream()
            .filter(predicate)
            .findFirst();
    }

    @Value("${mirrorDbContext.dbId}")
    public Long id() {
        return id;
    }

    @Value("${mirrorDbContext.dbAlias}")
    public String alias() {
        return alias;
    }

    @Value("${mirrorDbContext.dbIsDefault}")
    public boolean isDefault() {
        return isDefault;
    }

    @Value("${mirrorDbContext.type}")
    public DatabaseType type() {
        return type;
    }

    @Value("${mirrorDbContext.endpointType}")
    public EndpointType endpointType() {
        return endpointType;
    }
}

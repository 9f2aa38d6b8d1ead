/*
 * Bundles what one source table and its target need: the migration, the synchronization, keys and
 * diff tables, the since date, whether the source is online, and an optional shard name. All
 * fields are final and set once in the constructor. getId derives a new Id on each call from the
 * synchronization table's name and the migration's target name. Id is a value type with equality,
 * an ordering and a string form, and it is annotated with custom Jackson serializer and
 * deserializer classes.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.service.mirror.job.DiffTable;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.resume.SourceAndTargetIdDeserializer;
import com.lordeTia.service.mirror.resume.SourceAndTargetIdSerializer;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;

/**
 * One synchronization (source) table with the migration that writes it to its target, plus its keys
 * and diff tables, the since date and the shard. The Id names the pair in the resume state.
 */
public class SourceAndTarget {

    private final Migration migration;
    private final SynchronizationTable synchronizationTable;
    private final KeysTable keysTable;
    private final DiffTable diffTable;
    private final Date since;
    private final boolean sourceOnline;
    /**
     * The Optional is stored as passed, so a null argument stays null rather than becoming
     * Optional.empty().
     */
    private final Optional<String> shardName;

    public SourceAndTarget(Migration migration, SynchronizationTable synchronizationTable, KeysTable keysTable, DiffTable diffTable,
                           Date since, boolean sourceOnline, Optional<String> shardName) {
        this.migration = migration;
        this.synchronizationTable = synchronizationTable;
        this.keysTable = keysTable;
        this.diffTable = diffTable;
        this.since = since;
        this.sourceOnline = sourceOnline;
        this.shardName = shardName;
    }

    /**
     * Built anew on each call, so two calls give equal but distinct Ids; compare them with equals,
     * not ==.
     */
    public Id getId() {
        return new Id(synchronizationTable.getName(), migration.getTargetName());
    }

    public Migration getMigration() {
        return migration;
    }

    public SynchronizationTable getSynchronizationTable() {
        return synchronizationTable;
    }

    public KeysTable getKeysTable() {
        return keysTable;
    }

    public DiffTable getDiffTable() {
        return diffTable;
    }

    public Date getSince() {
        return since;
    }

    public boolean isSourceOnline() {
        return sourceOnline;
    }

    public Optional<String> getShardName() {
        return shardName;
    }

    /**
     * The source table name and the target name, written as "source|target" (also as a JSON map
     * key, through toString and fromString).
     */
    @JsonSerialize(using = SourceAndTargetIdSerializer.class)
    @JsonDeserialize(using = SourceAndTargetIdDeserializer.class)
    public static final class Id implements Comparable<Id> {

        private static final String SEPARATOR = "|";
        /**
         * Orders by source and then by target, with null sorting before any string. For example,
         * ("a","z") comes before ("b","a"), and (null,"x") comes before ("a","a").
         */
        private static final Comparator<Id> ORDER = Comparator.comparing((Id id) -> id.source, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(id -> id.target, Comparator.nullsFirst(Comparator.naturalOrder()));

        private final String source;
        private final String target;

        public Id(String source, String target) {
            this.source = source;
            this.target = target;
        }

        /**
         * Splits at the first separator, so the target may contain it; a value without one is
         * rejected.
         */
        public static Id fromString(String value) {
            // indexOf finds the first separator. For example, "inc|t|2" gives source "inc" and
            // target "t|2".
            int i = value.indexOf(SEPARATOR);
            if (i < 0) {
                throw new IllegalArgumentException("Invalid SourceAndTarget id: " + value);
            }
            return new Id(value.substring(0, i), value.substring(i + SEPARATOR.length()));
        }

        @Override
        public int compareTo(Id o) {
            return ORDER.compare(this, o);
        }

        @Override
        public boolean equals(Object o) {
            // Both parts take part and nulls are tolerated. equals agrees with compareTo, which
            // returns 0 exactly when both parts match, nulls included.
            return o instanceof Id other && Objects.equals(source, other.source) && Objects.equals(target, other.target);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, target);
        }

        @Override
        public String toString() {
            // A null part is written as "null". A source that contains the separator does not read
            // back the same way: source "a|b" with target "c" is written as "a|b|c" and read back
            // as source "a" and target "b|c".
            return source + SEPARATOR + target;
        }
    }
}

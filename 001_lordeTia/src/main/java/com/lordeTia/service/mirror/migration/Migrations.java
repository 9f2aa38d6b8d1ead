/*
 * Wraps an immutable, ordered list of migrations so callers can act on all of them at once:
 * summing row counts, checking whether every distinct target is empty, checking runtime types,
 * closing or deleting each one, and building a one-line description. Iteration, streaming, size
 * and indexed access all read the same list, so positions keep the order passed in.
 */
package com.lordeTia.service.mirror.migration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.lang.NumberUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

public class Migrations implements Iterable<Migration> {

    private final ImmutableList<Migration> migrations;

    /**
     * ImmutableList rejects null elements, so a null migration here or inside the collection
     * constructor throws NullPointerException.
     */
    public Migrations(Migration migration) {
        this.migrations = ImmutableList.of(migration);
    }

    public Migrations(Collection<Migration> migrations) {
        this.migrations = ImmutableList.copyOf(migrations);
    }

    public Migrations(ImmutableList<Migration> migrations) {
        this.migrations = migrations;
    }

    public static Migrations of(Migration migration) {
        return new Migrations(ImmutableList.of(migration));
    }

    public Long sumNumberOfRows() {
        // Starting at 0 means an empty list sums to 0, not null.
        Long sum = 0L;
        for (Migration migration : migrations) {
            sum = NumberUtils.nullSafeLongAdd(sum, migration.getNumberOfRows());
        }
        return sum;
    }

    public boolean allTargetsEmpty() {
        // Only the first migration seen for each target name is queried. If two migrations share
        // target A and the first reports null, the second one's count of 7 is skipped and the
        // result stays true.
        Set<String> checkedTargets = new HashSet<>();
        for (Migration migration : migrations) {
            if (checkedTargets.add(migration.getTargetName())) {
                Long numberOfRows = migration.getNumberOfRows();
                if (numberOfRows != null && numberOfRows > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether all migrations are instances of a certain type.
     *
     */
    public boolean areInstancesOf(Class<?> clazz) {
        for (Migration migration : migrations) {
            // isAssignableFrom also accepts subclasses and implementors of clazz, and an empty
            // list yields true.
            if (!clazz.isAssignableFrom(migration.getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes all files/outputs
     */
    public void close() {
        // Closes the migrations in list order, and an exception from one call stops the loop
        // before the later ones.
        migrations.forEach(Migration::close);
    }

    /**
     * Closes and cleans files/outputs, if possible
     */
    public void delete() {
        migrations.forEach(Migration::delete);
    }

    public String getHumanReadableInfo() {
        // The set drops duplicate labels and has no fixed order. For example, two migrations of
        // one kind on targets A and B give "IMPL: [A; B]", where the targets are neither
        // deduplicated nor reordered.
        Set<String> implSet = Sets.newHashSetWithExpectedSize(migrations.size());
        for (Migration migration : migrations) {
            implSet.add(migration.getMigrationImplementationInfo());
        }

        StringBuilder sb = new StringBuilder();
        sb.append(StringUtilsExtension.join(implSet, ","));
        sb.append(": [");

        for (int i = 0; i < migrations.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            sb.append(migrations.get(i).getTargetName());
        }
        sb.append("]");

        return sb.toString();
    }

    public int size() {
        return migrations.size();
    }

    @Override
    public Iterator<Migration> iterator() {
        return migrations.iterator();
    }

    public Stream<Migration> stream() {
        return migrations.stream();
    }

    public Migration get(int idx) {
        return migrations.get(idx);
    }
}

/*
 * Turns configured debug entries into a single schedule update that shifts one shard's validity
 * window, and returns nothing when no entry applies. The setting is read through the setter, split
 * into trimmed non-empty values, and consulted on each getChanges call.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntities;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Produces forced rotation changes from lordeTia.debug.rotationChange in place of detected ones.
 * An empty setting means no override.
 */
@Component
public class RotationChangesDetectorDebug {

    /**
     * Empty by default, so getChanges returns empty until the setter stores at least one entry.
     */
    private ImmutableSet<String> debugRotationChanges = ImmutableSet.of();

    /**
     * The sync argument is not read; the result depends only on the configured entries and the
     * given schedule entities.
     */
    public Optional<RotationChanges> getChanges(SynchronizationEntity sync, TableRotationScheduleEntities scheduleEntities) {
        Optional<RotationChanges> rotationChanges = Optional.empty();

        if (debugRotationChanges != null && !debugRotationChanges.isEmpty()) {
            rotationChanges = getDebugRotationChanges(scheduleEntities);
        }

        return rotationChanges;
    }

    private Optional<RotationChanges> getDebugRotationChanges(TableRotationScheduleEntities scheduleEntities) {

        // each entry: <any>:<shardNumber>:<minutes to shift validFrom/validTo>
        for (String debugChange : debugRotationChanges) {
            // The limit of 3 keeps any further colons inside the third chunk; entries with fewer
            // than three chunks are skipped.
            String[] chunks = debugChange.split(":", 3);

            if (chunks.length != 3) {
                continue;
            }
            String shardNumber = chunks[1];
            // Minutes become seconds: "x:2:15" selects shard "2" and shifts by 900 seconds, and -5
            // gives -300. A non-numeric value makes parseInt throw NumberFormatException.
            int secondsToAdd = Integer.parseInt(chunks[2]) * 60;

            // Takes the first schedule entity whose shard number equals the chunk; an entry that
            // matches none falls through to the next entry.
            Optional<TableRotationScheduleEntity> rotationScheduleEntity = scheduleEntities.stream().filter(it -> Objects.equals(shardNumber, it.getShardNumber())).findFirst();

            if (rotationScheduleEntity.isPresent()) {
                // The first matching entry wins and yields one update: the table name stays the
                // same, both dates move by the same offset, and offline goes from true to false.
                return Optional.of(
                        new RotationChanges(
                                List.of(),
                                List.of(new RotationScheduleUpdated(
                                        rotationScheduleEntity.get().getSysId(),
                                        rotationScheduleEntity.get().getTableName(),
                                        rotationScheduleEntity.get().getTableName(),
                                        rotationScheduleEntity.get().getValidFrom(),
                                        DateUtils.addSeconds(rotationScheduleEntity.get().getValidFrom(), secondsToAdd),
                                        rotationScheduleEntity.get().getValidTo(),
                                        DateUtils.addSeconds(rotationScheduleEntity.get().getValidTo(), secondsToAdd),
                                        Boolean.TRUE,
                                        Boolean.FALSE
                                )),
                                List.of()
                        )
                );
            }
        }


        return Optional.empty();
    }

    /**
     * Defaults to an empty string when the property is absent, which produces an empty set.
     */
    @Value("${lordeTia.debug.rotationChange:}")
    public void setDebugRotationChange(String debugRotationChange) {
        debugRotationChanges = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(debugRotationChange);
    }
}

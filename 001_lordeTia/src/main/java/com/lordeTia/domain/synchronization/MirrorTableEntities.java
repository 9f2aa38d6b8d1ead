/*
 * List of MirrorTableEntity with lookups by shard schedule sys id or by a shard-number name
 * suffix, plus helpers that summarise the table names. Each lookup returns the first match in list
 * order, or null.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.util.StringUtilsExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class MirrorTableEntities extends ArrayList<MirrorTableEntity> {

    /**
     * Copies the elements once, so later changes to c are not seen here.
     */
    public MirrorTableEntities(Collection<? extends MirrorTableEntity> c) {
        super(c);
    }

    public MirrorTableEntity findByScheduleSysId(String scheduleSysId) {
        for (MirrorTableEntity mirrorTableEntity : this) {
            // Objects.equals makes a null argument match the first entity whose sys id is null.
            if (Objects.equals(mirrorTableEntity.getShardScheduleSysId(), scheduleSysId)) {
                return mirrorTableEntity;
            }
        }

        return null;
    }

    public List<String> getNames() {
        List<String> result = new ArrayList<>(this.size());
        for (MirrorTableEntity mirrorTableEntity : this) {
            result.add(mirrorTableEntity.getName());
        }
        return result;
    }

    public String getNamesOverview() {
        // Up to two names are joined with ", ". From three names on, only the first and last are
        // shown, so t_1, t_2, t_3 gives "t_1 - t_3", which depends on list order.
        if (this.size() <= 2) {
            return StringUtilsExtension.join(this.getNames(), ", ");
        }
        return get(0).getName() + " - " + get(this.size() - 1).getName();
    }

    public MirrorTableEntity findByShardNumber(String shardNumber) {
        for (MirrorTableEntity mirrorTableEntity : this) {
            // This is a suffix test: "1" matches both "t_1" and "t_11", and the earlier entry
            // wins.
            if (mirrorTableEntity.getName().endsWith(shardNumber)) {
                return mirrorTableEntity;
            }
        }

        return null;
    }
}

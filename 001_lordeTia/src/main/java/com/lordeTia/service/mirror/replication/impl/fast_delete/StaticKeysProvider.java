/*
 * Serves keys from a set of sys ids held by reference. Each request returns the ids inside the
 * request's range, in the set's iteration order, and removes them from that set, so each id is
 * served at most once.
 */
package com.lordeTia.service.mirror.replication.impl.fast_delete;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.KeysRequest;

import java.util.LinkedHashSet;
import java.util.Set;

public class StaticKeysProvider implements KeysProvider {

    private Set<String> sysIds;

    private StaticKeysProvider() {
    }

    public static StaticKeysProvider fromReferenceOfSet(Set<String> sysIds) {
        StaticKeysProvider staticKeysProvider = new StaticKeysProvider();
        staticKeysProvider.sysIds = sysIds;
        return staticKeysProvider;
    }

    @Override
    public Keys getKeys(KeysRequest request) {
        Set<String> keys = new LinkedHashSet<>();

        for (String sysId : sysIds) {
            // An id is taken when the degenerate range [id, id] lies inside the requested range,
            // which means the id falls within its bounds.
            if(request.getRange().encloses(Range.closed(sysId, sysId))){
                keys.add(sysId);
            }
        }
        // This changes the caller's set, which must therefore be modifiable.
        sysIds.removeAll(keys);

        return Keys.fromSysIdCollection(keys);
    }
}

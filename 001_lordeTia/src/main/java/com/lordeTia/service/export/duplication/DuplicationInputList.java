/*
 * Keeps export inputs in order and can split them by mirror database.
 */
package com.lordeTia.service.export.duplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DuplicationInputList extends ArrayList<DuplicationInput> {

    public DuplicationInputList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Keeps mirror DB ids in first-seen order and each group's inputs in list order. An input
     * without mirrorDbInfo throws.
     */
    public Map<Long, List<DuplicationInput>> groupByMirrorDbId() {
        return this.stream()
                .collect(Collectors.groupingBy(
                        input -> input.getMirrorDbInfo().id(),
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
    }
}

/*
 * Looks up inputs by sncObjectName. Putting an existing name replaces the earlier input, and get
 * returns null for an unknown name.
 */
package com.lordeTia.service.export.duplication;

import java.util.HashMap;
import java.util.Map;

public class DuplicationInputMap {

    private final Map<String, DuplicationInput> map;

    public DuplicationInputMap() {
        map = new HashMap<>();
    }

    public void put(String sncObjectName, DuplicationInput duplicationInput) {
        map.put(sncObjectName, duplicationInput);
    }

    public DuplicationInput get(String sncObjectName) {
        return map.get(sncObjectName);
    }
}

package com.lordeTia.service.mirror.namingRestrictions;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Restricts and resolves names of columns according to ServiceNow internal naming conventions.
 */
public interface ServiceNowColumnNameRestrictor {

    /**
     * @param names source names
     * @return Map: source names (key) > restricted & resolved names (value)
     */
    LinkedHashMap<String, String> restrict(List<String> names);
}

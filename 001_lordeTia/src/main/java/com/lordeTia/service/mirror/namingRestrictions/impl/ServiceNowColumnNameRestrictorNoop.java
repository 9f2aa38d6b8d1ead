/*
 * Returns each name mapped to itself in input order; a null list gives an empty map.
 */
package com.lordeTia.service.mirror.namingRestrictions.impl;

import com.lordeTia.service.mirror.namingRestrictions.ServiceNowColumnNameRestrictor;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Does nothing, just returns the same values.
 */
@Component
public class ServiceNowColumnNameRestrictorNoop implements ServiceNowColumnNameRestrictor {

    @Override
    public LinkedHashMap<String, String> restrict(List<String> names) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if(names != null) {
            for (String name : names) {
                // Duplicates collapse into one entry, and a null element becomes a null key.
                map.put(name, name);
            }
        }
        return map;
    }
}

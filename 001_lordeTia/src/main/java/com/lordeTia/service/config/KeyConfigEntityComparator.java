/*
 * Sorts ConfigEntity objects in ascending order by the natural ordering of their keys, the same
 * rule the DTO comparator applies.
 */
package com.lordeTia.service.config;

import com.lordeTia.domain.config.ConfigEntity;

import java.util.Comparator;

public class KeyConfigEntityComparator implements Comparator<ConfigEntity>
{
    @Override
    public int compare(ConfigEntity o1, ConfigEntity o2)
    {
        return o1.getKey().compareTo(o2.getKey());
    }
}

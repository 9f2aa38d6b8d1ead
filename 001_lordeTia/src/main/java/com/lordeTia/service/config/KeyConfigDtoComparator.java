/*
 * Sorts ConfigDto objects in ascending order by the natural ordering of the keys that getKey
 * returns.
 */
package com.lordeTia.service.config;

import com.lordeTia.dto.ConfigDto;

import java.util.Comparator;

public class KeyConfigDtoComparator implements Comparator<ConfigDto>
{
    @Override
    public int compare(ConfigDto o1, ConfigDto o2)
    {
        return o1.getKey().compareTo(o2.getKey());
    }
}

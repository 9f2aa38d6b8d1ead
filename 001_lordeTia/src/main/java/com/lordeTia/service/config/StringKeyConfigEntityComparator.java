/*
 * Plain natural String ordering, which is case-sensitive: "Zeta" sorts before "alpha".
 */
package com.lordeTia.service.config;

import java.util.Comparator;

public class StringKeyConfigEntityComparator implements Comparator<String>
{
    @Override
    public int compare(String o1, String o2)
    {
        return o1.compareTo(o2);
    }
}

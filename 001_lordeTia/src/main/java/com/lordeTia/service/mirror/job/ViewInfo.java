/*
 * Records whether a table is a view and the prefixes of its SysId columns, checked in the compact
 * constructor with Spring's Assert. A failed check throws IllegalArgumentException. A plain table
 * must carry exactly one empty prefix; a view needs at least one prefix, and each must be non-null
 * and non-empty.
 */
package com.lordeTia.service.mirror.job;

import java.util.List;

import org.springframework.util.Assert;

public record ViewInfo(
        boolean isView,
        List<String> prefixes
) {

    public static final ViewInfo NOT_A_VIEW = new ViewInfo(false, List.of(""));

    public ViewInfo {
        Assert.notNull(prefixes, "Prefixes must not be null.");
        if (!isView) {
            Assert.isTrue(prefixes.size() == 1, "Tables should have one empty prefix. Was: " + prefixes.size());
            Assert.isTrue("".equals(prefixes.getFirst()), "Prefix of SysId column from a table must be empty. Was: " + prefixes.getFirst());
        } else {
            Assert.isTrue(!prefixes.isEmpty(), "Tables should have at least one prefix. Was: " + prefixes.size());
            Assert.isTrue(prefixes.stream().allMatch(prefix -> prefix != null && !prefix.isEmpty()),
                    () -> "Prefixes of SysId columns from a view must not be empty. Was: " + String.join(", ", prefixes));
        }
    }

}

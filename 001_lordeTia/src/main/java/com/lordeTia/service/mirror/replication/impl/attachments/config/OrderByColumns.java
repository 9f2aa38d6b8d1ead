/*
 * Lists the supported column orderings, each paired with its property code.
 */
package com.lordeTia.service.mirror.replication.impl.attachments.config;

import java.util.Objects;

public enum OrderByColumns {
    POSITION_AND_SYS_ID("PositionAndSysId"),
    SYS_ATTACHMENT_AND_POSITION("SysAttachmentAndPosition");

    private final String code;

    OrderByColumns(String code) {
        this.code = code;
    }

    /**
     * Only an exact, case-sensitive match of SYS_ATTACHMENT_AND_POSITION's code selects it. Null,
     * empty or any other text, including POSITION_AND_SYS_ID's own code, returns
     * POSITION_AND_SYS_ID.
     */
    public static OrderByColumns from(String code) {
        if (Objects.equals(SYS_ATTACHMENT_AND_POSITION.code, code)) {
            return SYS_ATTACHMENT_AND_POSITION;
        }

        return POSITION_AND_SYS_ID;
    }

}

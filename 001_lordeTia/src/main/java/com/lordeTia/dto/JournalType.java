package com.lordeTia.dto;

import java.util.Arrays;

/**
 * Journal fields of a ServiceNow record shown in the record's activity stream; the code is the
 * sys_journal_field element.
 */
public enum JournalType {
    WORK_NOTES("work_notes", "application.dataViewer.journal.workNotes"),
    COMMENTS("comments", "application.dataViewer.journal.comments");

    private final String code;
    private final String rbKey;

    JournalType(String code, String rbKey) {
        this.code = code;
        this.rbKey = rbKey;
    }

    public String getCode() {
        return code;
    }

    public String getRbKey() {
        return rbKey;
    }

    public static JournalType getByCode(String code) {
        return Arrays.stream(values())
                .filter(it -> it.code.equals(code))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown journal type: " + code));
    }
}

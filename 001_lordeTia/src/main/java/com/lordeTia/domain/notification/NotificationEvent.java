/*
 * Maps status transitions between two runs to the notification events that should fire. Each of
 * twelve bits stands for one "previous status to current status" pair, and each event constant
 * carries a mask of the transitions it reacts to. getTypesByLogStatus turns a pair into its bit
 * through codeMap and returns every constant whose mask holds that bit.
 */
package com.lordeTia.domain.notification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum NotificationEvent {

    /**
     * Mask with every bit set except the three same-status bits (failed, warning and successful
     * after themselves), so it fires only when the status changes, including the first run from
     * NONE.
     */
    STATE_CHANGE(0b101111011011),

    ALL_FAILED_ALL_WARNINGS_AND_FIRST_SUCCESSFUL(0b111111110011),

    // Failed,Warning,Successful
    ALL_FAILED_FIRST_WARNING_AND_FIRST_SUCCESSFUL(0b111111010011),

    ALL_FAILED_NO_WARNING_AND_FIRST_SUCCESSFUL(0b111101000001),

    FIRST_FAILED_FIRST_WARNING_AND_FIRST_SUCCESSFUL(0b101111010011),

    FIRST_FAILED_NO_WARNING_FIRST_SUCCESSFUL(0b101101000001),

    /**
     * Shares its code with the constant it copies, so getTypesByLogStatus returns both together;
     * allValues leaves this alias out.
     */
    ALL_FAILED_AND_FIRST_SUCCESSFUL(ALL_FAILED_FIRST_WARNING_AND_FIRST_SUCCESSFUL.code),

    ALL(0b111111111111),

    /**
     * Uses the no-arg constructor, so its code is 0; every transition bit is non-zero, so
     * getTypesByLogStatus never returns it.
     */
    SCHEMA_CHANGE; // a type outside of bitmask

    // current status
    private static final int SUCCESSFUL_AFTER_FAILED = 0b000000000001;
    private static final int SUCCESSFUL_AFTER_WARNING = 0b000000000010;
    private static final int SUCCESSFUL_AFTER_SUCCESSFUL = 0b000000000100;
    private static final int SUCCESSFUL_AFTER_NONE = 0b000000001000;
    private static final int WARNING_AFTER_SUCCESSFUL = 0b000000010000;
    private static final int WARNING_AFTER_WARNING = 0b000000100000;
    private static final int WARNING_AFTER_FAILED = 0b000001000000;
    private static final int WARNING_AFTER_NONE = 0b000010000000;
    private static final int FAILED_AFTER_SUCCESSFUL = 0b000100000000;
    private static final int FAILED_AFTER_WARNING = 0b001000000000;
    private static final int FAILED_AFTER_FAILED = 0b010000000000;
    private static final int FAILED_AFTER_NONE = 0b100000000000;

    // group by status
    private static final int ALL_SUCCESSFUL = SUCCESSFUL_AFTER_FAILED | SUCCESSFUL_AFTER_WARNING
                    | SUCCESSFUL_AFTER_SUCCESSFUL | SUCCESSFUL_AFTER_NONE;
    private static final int ALL_WARNINGS = WARNING_AFTER_SUCCESSFUL | WARNING_AFTER_WARNING | WARNING_AFTER_FAILED
                    | WARNING_AFTER_NONE;
    private static final int ALL_FAILED = FAILED_AFTER_SUCCESSFUL | FAILED_AFTER_WARNING | FAILED_AFTER_FAILED
                    | FAILED_AFTER_NONE;
    private static final int FIRST_SUCCESSFUL = SUCCESSFUL_AFTER_FAILED | SUCCESSFUL_AFTER_WARNING;
    private static final int FIRST_WARNING = WARNING_AFTER_SUCCESSFUL | WARNING_AFTER_FAILED | WARNING_AFTER_NONE;
    private static final int FIRST_FAILED = FAILED_AFTER_SUCCESSFUL | FAILED_AFTER_WARNING | FAILED_AFTER_NONE;

    /**
     * Keys are "FROM_TO" names from getCodeMapKey; values are single transition bits.
     */
    private static final Map<String, Integer> codeMap;

    private final int code;

    static {
        // Holds nine pairs plus three starts from NONE; no pair ends in NONE.
        codeMap = new HashMap<>();
        codeMap.put(getCodeMapKey(NotificationEvent.Status.NONE, NotificationEvent.Status.SUCCESSFUL),
                        SUCCESSFUL_AFTER_NONE);
        codeMap.put(getCodeMapKey(NotificationEvent.Status.NONE, NotificationEvent.Status.WARNING), WARNING_AFTER_NONE);
        codeMap.put(getCodeMapKey(NotificationEvent.Status.NONE, NotificationEvent.Status.FAILED), FAILED_AFTER_NONE);

        codeMap.put(getCodeMapKey(NotificationEvent.Status.SUCCESSFUL, NotificationEvent.Status.SUCCESSFUL),
                        SUCCESSFUL_AFTER_SUCCESSFUL);
        codeMap.put(getCodeMapKey(NotificationEvent.Status.SUCCESSFUL, NotificationEvent.Status.WARNING),
                        WARNING_AFTER_SUCCESSFUL);
        codeMap.put(getCodeMapKey(NotificationEvent.Status.SUCCESSFUL, NotificationEvent.Status.FAILED),
                        FAILED_AFTER_SUCCESSFUL);

        codeMap.put(getCodeMapKey(NotificationEvent.Status.WARNING, NotificationEvent.Status.SUCCESSFUL),
                        SUCCESSFUL_AFTER_WARNING);
        codeMap.put(getCodeMapKey(NotificationEvent.Status.WARNING, NotificationEvent.Status.WARNING),
                        WARNING_AFTER_WARNING);
        codeMap.put(getCodeMapKey(NotificationEvent.Status.WARNING, NotificationEvent.Status.FAILED),
                        FAILED_AFTER_WARNING);

        codeMap.put(getCodeMapKey(NotificationEvent.Status.FAILED, NotificationEvent.Status.SUCCESSFUL),
                        SUCCESSFUL_AFTER_FAILED);
        codeMap.put(getCodeMapKey(NotificationEvent.Status.FAILED, NotificationEvent.Status.WARNING), WARNING_AFTER_FAILED);
        codeMap.put(getCodeMapKey(NotificationEvent.Status.FAILED, NotificationEvent.Status.FAILED), FAILED_AFTER_FAILED);
    }

    NotificationEvent() {
        this(0);
    }

    NotificationEvent(int code) {
        this.code = code;
    }

    /**
     * A constant matches when its code contains every bit of type; with a single-bit argument this
     * is a membership test, and with 0 every constant would match.
     */
    private static Set<NotificationEvent> getNotificationEventsByType(int type) {
        Set<NotificationEvent> result = new HashSet<>();
        for (NotificationEvent type1 : NotificationEvent.values()) {
            if ((type1.code & type) == type) {
                result.add(type1);
            }
        }
        return result;
    }

    /**
     * Returns constants in declaration order as a new mutable list.
     */
    public static List<NotificationEvent> allValues() {
        LinkedList<NotificationEvent> events = new LinkedList<>();
        for (NotificationEvent event : NotificationEvent.values()) {
            if (ALL_FAILED_AND_FIRST_SUCCESSFUL != event) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Example: SUCCESSFUL to SUCCESSFUL maps to bit 0b100, which only ALL contains, so the result
     * is {ALL}. FAILED to SUCCESSFUL maps to 0b1, which every constant except SCHEMA_CHANGE
     * contains. A null argument gives an empty set; a "to" of NONE has no map entry, so unboxing
     * the null lookup throws NullPointerException.
     */
    public static Set<NotificationEvent> getTypesByLogStatus(NotificationEvent.Status from, NotificationEvent.Status to) {
        return (from != null && to != null) ?
            getNotificationEventsByType(codeMap.get(getCodeMapKey(from, to))) :
            new HashSet<>();
    }

    /**
     * For example, WARNING and FAILED give "WARNING_FAILED".
     */
    private static String getCodeMapKey(NotificationEvent.Status from, NotificationEvent.Status to) {
        return from.name() + "_" + to.name();
    }

    public enum Status {
        NONE, SUCCESSFUL, WARNING, FAILED
    }
}

/*
 * Write side of a mirror log: log records a message tagged with a MessageType, and getLinesLogged
 * reports a line count. MessageType gives each of its five levels a lowercase name, and YesNo
 * turns a boolean into the label yes or no.
 */
package com.lordeTia.service.mirror.logger;

public interface MirrorLogger {

    void log(final String message, MessageType type);

    int getLinesLogged();

    enum MessageType {
        TRACE("trace"),
        DEBUG("debug"),
        NORMAL("normal"),
        WARNING("warning"),
        ERROR("error");

        private final String typeName;

        MessageType(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    enum YesNo {
        YES("yes"), NO("no");

        private final String label;

        YesNo(String label) {
            this.label = label;
        }

        public static String getLabel(boolean bool) {
            if (bool) {
                return YesNo.YES.label;
            } else {
                return YesNo.NO.label;
            }
        }
    }
}

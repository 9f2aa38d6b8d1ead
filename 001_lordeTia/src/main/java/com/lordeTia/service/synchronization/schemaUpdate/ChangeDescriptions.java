/*
 * Ordered list of schema change descriptions, with checks that run across all entries.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import java.util.LinkedList;

public class ChangeDescriptions extends LinkedList<ChangeDescription> {

    /**
     * True only when every entry can be applied without dropping; the loop stops at the first
     * entry that cannot. An empty list gives true.
     */
    public boolean isDoableWithoutDropping() {
        boolean isDoableWithoutDropping = true;
        for (ChangeDescription changeDescription : this) {
            if (!changeDescription.isDoableWithoutDropping()) {
                isDoableWithoutDropping = false;
                break;
            }
        }

        return isDoableWithoutDropping;
    }

    public boolean containsChangeOfType(Class<? extends ChangeDescription> clazz) {
        for (ChangeDescription changeDescription : this) {
            // isInstance also matches subclasses of the given type.
            if (clazz.isInstance(changeDescription)) {
                return true;
            }
        }

        return false;
    }
}

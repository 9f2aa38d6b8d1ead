/*
 * Holds the mirror type names that cannot be used in sorting. The constructor copies them into an
 * ArrayList whose contains ignores case.
 */
package com.lordeTia.service.mirror.dialect.dataType;

import java.util.ArrayList;
import java.util.List;

public class UnsortableDataTypeDefinitionImpl implements UnsortableDataTypeDefinition {

    // Case-insensitive lookup of data type names
    private final List<String> unsortableDataTypes = new ArrayList<>( ) {
        @Override
        public boolean contains(Object obj) {
            // A non-String argument throws ClassCastException here.
            String valueToFind = (String) obj;
            if (valueToFind == null) {
                // Null is found only if a null element was added.
                return super.contains(null);
            }

            for (String value : this) {
                if (valueToFind.equalsIgnoreCase(value)) {
                    return true;
                }
            }
            return false;
        }
    };

    public UnsortableDataTypeDefinitionImpl() {
        this(List.of());
    }

    public UnsortableDataTypeDefinitionImpl(List<String> unsortableDataTypes) {
        this.unsortableDataTypes.addAll(unsortableDataTypes);
    }

    @Override
    public List<String> getUnsortableDataTypes() {
        // Returns the backing list itself, so anything added through it affects later lookups.
        return unsortableDataTypes;
    }

}

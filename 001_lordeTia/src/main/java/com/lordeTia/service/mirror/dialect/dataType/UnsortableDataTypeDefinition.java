package com.lordeTia.service.mirror.dialect.dataType;

import java.util.List;

/**
 * Used to define which columns by their data types cannot be used in sort.
 */
public interface UnsortableDataTypeDefinition {

    /**
     * Type names as produced by the mirror database's converter.
     */
    List<String> getUnsortableDataTypes();

}

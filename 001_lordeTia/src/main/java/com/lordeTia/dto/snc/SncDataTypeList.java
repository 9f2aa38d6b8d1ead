/*
 * Jackson reads and writes this list wrapped in an object whose only key is the type name
 * "result".
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;

@JsonTypeName("result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class SncDataTypeList extends ArrayList<SncDataType> {

    public SncDataTypeList(int initialCapacity) {
        super(initialCapacity);
    }

    public SncDataTypeList() {
    }
}

/*
 * ArrayList of ObjectName that Jackson wraps under "result", with one helper returning the
 * non-empty names sorted.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@JsonTypeName(value = "result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class ObjectNameList extends ArrayList<ObjectName> {
    
    public ObjectNameList(int initialCapacity) {
        super(initialCapacity);
    }
    
    public ObjectNameList() {
    }

    public List<String> getObjectNames() {
        List<String> objectNames = new ArrayList<>(this.size());
        for(ObjectName objectName : this) {
            if (objectName != null) {
                if (objectName.getName() != null && !"".equals(objectName.getName())) {
                    objectNames.add(objectName.getName());
                }
            }
        }
        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        objectNames.sort(Comparator.nullsFirst(Comparator.naturalOrder()));
        return objectNames;
    }
}

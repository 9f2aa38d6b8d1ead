/*
 * ArrayList of ObjectIdentifier that Jackson wraps under "result", with helpers that list
 * non-empty names and build identifiers from tables.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonTypeName(value = "result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class ObjectIdentifierList extends ArrayList<ObjectIdentifier> {
    
    public ObjectIdentifierList() {
    }

    public ObjectIdentifierList(int initialCapacity) {
        super(initialCapacity);
    }

    public ObjectIdentifierList(ObjectIdentifier objectIdentifier, Collection<? extends ObjectIdentifier> c) {
        // Sized for the head element plus the collection; objectIdentifier always comes first, and
        // a null collection yields a one-element list.
        super(c == null ? 1 : c.size() + 1);
        this.add(objectIdentifier);
        if(c != null) {
            this.addAll(c);
        }
    }

    /**
     * Keeps list order and skips null entries and null or empty names.
     */
    public List<String> getNames() {
        List<String> names = new ArrayList<>(this.size());
        for (ObjectIdentifier identifier : this) {
            if (identifier != null) {
                if (identifier.getName() != null && !"".equals(identifier.getName())) {
                    names.add(identifier.getName());
                }
            }
        }
        return names;
    }

    public static ObjectIdentifierList fromTableList(TableList tables) {
        ObjectIdentifierList objectIdentifiers = new ObjectIdentifierList(tables.size());
        for(Table table : tables) {
            // Tables lacking a sys id or a name are skipped, so the result can be shorter than
            // tables; the parent sys id may be null.
            if (table.getSysId() != null && table.getName() != null) {
                objectIdentifiers.add(new ObjectIdentifier(table.getSysId(), table.getName(), table.getParentSysId()));
            }
        }
        return objectIdentifiers;
    }
}

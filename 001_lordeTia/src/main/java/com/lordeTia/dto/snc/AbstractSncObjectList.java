package com.lordeTia.dto.snc;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.util.ObjectUtils;

/**
 * List of ServiceNow objects with lookups by name. The lookups are linear scans.
 */
public abstract class AbstractSncObjectList<T extends AbstractSncObject> extends ArrayList<T> {

    public AbstractSncObjectList(int initialCapacity) {
        super(initialCapacity);
    }

    public AbstractSncObjectList(Collection<? extends T> c) {
        super(c);
    }

    public AbstractSncObjectList() {
    }

    /**
     * Returns the first object with an equal name or {@code null}
     */
    public T findByName(String name) {
        for (T sncObject : this) {
            if (ObjectUtils.nullSafeEquals(name, sncObject.getName())) {
                return sncObject;
            }
        }
        return null;
    }

    /**
     * Collects all names of {@link AbstractSncObject}s stored within this {@link List}. The final {@link List} may be smaller than the
     * initial list as names may be null.
     */
    public ImmutableList<String> getNames() {
        return this.stream().map(AbstractSncObject::getName).filter(Objects::nonNull).collect(ImmutableList.toImmutableList());
    }

    /**
     * Finds missing entries matching to {@code names}.
     *
     * @see #containsByName(String)
     */
    public ImmutableList<String> findMissingNames(List<String> names) {
        ImmutableList.Builder<String> missingNames = ImmutableList.builder();
        for (String name : names) {
            if (name != null && !containsByName(name)) {
                missingNames.add(name);
            }
        }

        return missingNames.build();
    }

    /**
     * Checks if this {@link List} contains {@link AbstractSncObject} with a specific {@code name}.
     */
    public boolean containsByName(String name) {
        for (AbstractSncObject sncObject : this) {
            if (sncObject != null && sncObject.getName() != null && sncObject.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }


}

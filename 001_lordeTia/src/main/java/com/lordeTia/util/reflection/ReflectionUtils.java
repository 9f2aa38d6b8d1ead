/*
 * Creates an object through its class's declared no-argument constructor, opening that constructor
 * first so a private one also works. Checked reflective failures are rethrown as an unchecked
 * IllegalStateException.
 */
package com.lordeTia.util.reflection;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * A new instance through the class's no-argument constructor (also a non-public one).
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            var constructor = clazz.getDeclaredConstructor();
            // Without this, a private or package-private constructor fails with
            // IllegalAccessException.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            // Passes on the exception the constructor body threw rather than its reflective
            // wrapper.
            throw new IllegalStateException("Failed to create an instance of " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create an instance of " + clazz.getName(), e);
        }
    }
}

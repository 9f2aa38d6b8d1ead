/*
 * Looks up values injected into a Jackson deserialization context by key, returning them only when
 * they match the requested type and otherwise falling back to a caller-supplied default. The List
 * and Map variants delegate to the same lookup and check only the container type.
 * containsInjectableValue tells a missing key apart from other lookup failures, and
 * findInjectableValue uses it so that a failure is logged only when the key was present.
 */
package com.lordeTia.util.jackson;

import com.lordeTia.service.LordeTiaException;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.BeanProperty;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.exc.MissingInjectableValueException;

public class DeserializationCtxUtils {

    private static final Logger logger = LoggerFactory.getLogger(DeserializationCtxUtils.class);

    /** Find value by key from the deserialization context and if not present, use the default value. */
    @SuppressWarnings("unchecked")

    public static <T> T findInjectableValue(DeserializationContext ctx,
                                            String key,
                                            Class<T> objectClass,
                                            Supplier<T> defaultValue) {

        // A null context skips the lookup and yields the default.
        if (ctx == null) {
            return defaultValue.get();
        }

        try {
            Object value = ctx.findInjectableValue(key, new BeanProperty.Bogus(), null, false, false);

            // A non-null value of another type raises LordeTiaException; a null value falls
            // through to the default.
            if (objectClass.isInstance(value)) {
                return (T) value;
            } else if (value != null) {
                throw new LordeTiaException("Value is not of type " + objectClass.getName());
            }
        } catch (IllegalArgumentException e) {

            // The key is looked up again and the failure is logged only if the key is present, so
            // an absent key quietly yields the default; if this second lookup fails in another
            // way, its LordeTiaException propagates.
            if (containsInjectableValue(ctx, key)) {
                logger.info("Failed to find value from deserialization context.", e);
            }
        } catch (Exception e) {
            logger.info("Failed to find value from deserialization context.", e);
        }

        return defaultValue.get();
    }

    /** Find List value by key from the deserialization context and if not present, use the default value. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> findInjectableListValue(DeserializationContext ctx,
                                                      String key,
                                                      Class<T> objectClass,
                                                      Supplier<List<T>> defaultValue) {

        // Only the value's List type is checked, not its elements.
        return DeserializationCtxUtils.findInjectableValue(ctx, key, List.class, defaultValue::get);
    }

    /** Find Map value by key from the deserialization context and if not present, use the default value. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> findInjectableMapValue(DeserializationContext ctx,
                                                          String key,
                                                          Class<K> keyClass,
                                                          Class<V> valueClass,
                                                          Supplier<Map<K, V>> defaultValue) {

        return findInjectableValue(ctx, key, Map.class, defaultValue::get);
    }

    /**
     * True when the lookup succeeds, false on MissingInjectableValueException; any other failure,
     * including a null ctx, is rethrown wrapped in LordeTiaException.
     */
    public static boolean containsInjectableValue(DeserializationContext ctx, String key) {

        try {
            ctx.findInjectableValue(key, new BeanProperty.Bogus(), null, false, false);
            return true;
        } catch (MissingInjectableValueException e) {
            return false;
        } catch (Exception e) {
            throw new LordeTiaException("Failed to find value from deserialization context.", e);
        }
    }
}

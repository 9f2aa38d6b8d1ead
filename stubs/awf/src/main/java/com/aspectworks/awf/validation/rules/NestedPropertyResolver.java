/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation.rules;

import com.aspectworks.awf.validation.ValidationException;
import java.util.Map;
import org.springframework.beans.BeansException;
import org.springframework.beans.NullValueInNestedPathException;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Reads a property path such as {@code "a.b[0].c"} from an object. A null or empty path gives the
 * object itself; a null object, or a null value on the way, gives null; a property that cannot be
 * read throws {@link ValidationException}.
 */
public class NestedPropertyResolver {

    public Object getNestedProperty(Object object, String propertyPath) {
        if (propertyPath == null || propertyPath.isEmpty()) {
            return object;
        }
        if (object == null) {
            return null;
        }
        if (object instanceof Map<?, ?> map && propertyPath.indexOf('.') < 0 && propertyPath.indexOf('[') < 0) {
            return map.get(propertyPath);
        }
        try {
            return PropertyAccessorFactory.forBeanPropertyAccess(object).getPropertyValue(propertyPath);
        } catch (NullValueInNestedPathException e) {
            return null;
        } catch (BeansException e) {
            throw new ValidationException("Cannot read property '" + propertyPath + "' of " + object.getClass().getName(), e);
        }
    }
}

/*
 * Looks up Spring validator beans by a name derived from a class, and returns null when no name is
 * given or no such bean exists.
 */
package com.lordeTia.service.validation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;

/**
 * Finds validators in the spring context by their name.
 */
@Component
public class SpringContextValidatorProvider implements ValidatorProvider
{
    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public Validator getValidator(String name) {
        if (name == null) {
            return null;
        }

        if (applicationContext.containsBean(name)) {
            // The cast throws ClassCastException if a bean with this name exists but is not a
            // Validator.
            return (Validator)applicationContext.getBean(name);
        }

        return null;
    }

    @Override
    public Validator get(Class<?> classToGetValidatorFor) {
        return this.getValidator(getValidatorName(classToGetValidatorFor));
    }

    @Override
    public String getValidatorName(Class<?> clazz) {
        // Example: OrderController becomes Order, then order, then orderValidator; a class without
        // the Controller suffix, such as Order, yields the same name.
        String className = clazz.getSimpleName();

        if (className.endsWith("Controller")) {
            className = className.substring(0, className.length() - "Controller".length());
        }

        char firstLetter = Character.toLowerCase(className.charAt(0));
        className = firstLetter + className.substring(1);

        return className + "Validator";
    }
}

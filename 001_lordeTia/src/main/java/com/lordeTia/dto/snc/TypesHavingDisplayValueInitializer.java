/*
 * A Spring component that passes its injected PropertiesAccessor to TypesHavingDisplayValue.init
 * whenever its init method is called as an Initializer.
 */
package com.lordeTia.dto.snc;

import com.lordeTia.system.init.Initializer;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.stereotype.Component;

@Component
public class TypesHavingDisplayValueInitializer implements Initializer {

    private final PropertiesAccessor propertiesAccessor;

    public TypesHavingDisplayValueInitializer(final PropertiesAccessor propertiesAccessor) {
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public void init() {
        TypesHavingDisplayValue.init(propertiesAccessor);
    }
}

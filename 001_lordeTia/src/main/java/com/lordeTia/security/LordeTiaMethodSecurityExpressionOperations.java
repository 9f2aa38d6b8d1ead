/*
 * Serves as the root object of method security expressions. It adds an isWizard check read from
 * the properties to the checks SecurityExpressionRoot already offers. It also holds the filter,
 * return and target objects. Callers set these before an expression is evaluated, and the
 * expression reads them back through the getters.
 */
package com.lordeTia.security;

import com.lordeTia.system.properties.PropertiesAccessor;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

/**
 * Root object of method security expressions, the method counterpart of
 * {@link LordeTiaSecurityExpressionOperations}.
 */
public class LordeTiaMethodSecurityExpressionOperations extends SecurityExpressionRoot<MethodInvocation>
        implements MethodSecurityExpressionOperations {

    private final PropertiesAccessor propertiesAccessor;

    private Object filterObject;

    private Object returnObject;

    private Object target;

    public LordeTiaMethodSecurityExpressionOperations(Authentication authentication, PropertiesAccessor propertiesAccessor) {
        super(authentication);
        this.propertiesAccessor = propertiesAccessor;
    }

    /**
     * Checks if the wizard is running, as in the web expressions.
     */
    public boolean isWizard() {
        // The wizard counts as finished only when the property reads "true" in any case. A missing
        // property gives null, and parseBoolean reads null as false, so the wizard then counts as
        // running.
        return !Boolean.parseBoolean(propertiesAccessor.getProperty("wizard.finished"));
    }

    @Override
    public void setFilterObject(Object filterObject) {
        this.filterObject = filterObject;
    }

    @Override
    public Object getFilterObject() {
        return filterObject;
    }

    @Override
    public void setReturnObject(Object returnObject) {
        this.returnObject = returnObject;
    }

    @Override
    public Object getReturnObject() {
        return returnObject;
    }

    /**
     * This setter is not an interface override, so the target must be set explicitly; until then
     * getThis returns null.
     */
    public void setThis(Object target) {
        this.target = target;
    }

    @Override
    public Object getThis() {
        return target;
    }
}

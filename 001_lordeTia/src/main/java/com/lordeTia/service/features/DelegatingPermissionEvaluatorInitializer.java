/*
 * At initialization, wires the injected PermissionEvaluator into the
 * DelegatingPermissionEvaluator, which then hands its permission checks to it; the class holds no
 * other state, and init makes only this single setter call.
 */
package com.lordeTia.service.features;

import com.lordeTia.system.init.Initializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.stereotype.Component;

/**
 * Passes the 'parent' PermissionEvaluator to the DelegatingPermissionEvaluator on initialization.
 */
@Component
public class DelegatingPermissionEvaluatorInitializer implements Initializer {

    @Autowired
    private PermissionEvaluator permissionEvaluator;

    @Autowired
    private DelegatingPermissionEvaluator delegatingPermissionEvaluator;

    @Override
    public void init() {
        delegatingPermissionEvaluator.setPermissionEvaluator(permissionEvaluator);
    }
}

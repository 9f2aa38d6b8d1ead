package com.lordeTia.service.features;

import org.springframework.security.access.PermissionEvaluator;

/**
 * PermissionEvaluator that delegates the calls to another PermissionEvaluator
 * which is explicitly passed right at startup.
 */
public interface DelegatingPermissionEvaluator extends PermissionEvaluator {

    /**
     * Receives the evaluator that permission checks are forwarded to.
     * DelegatingPermissionEvaluatorInitializer sets it at startup.
     */
    public void setPermissionEvaluator(PermissionEvaluator permissionEvaluator);
}

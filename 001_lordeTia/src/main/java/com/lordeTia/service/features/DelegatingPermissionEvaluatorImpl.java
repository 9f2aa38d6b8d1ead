package com.lordeTia.service.features;

import java.io.Serializable;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;

/**
 * The permission evaluator of the security expression handlers. It exists before the services the
 * real evaluator needs, and DelegatingPermissionEvaluatorInitializer hands it that evaluator when
 * the program starts; until then every permission is refused.
 */
public class DelegatingPermissionEvaluatorImpl implements DelegatingPermissionEvaluator {

    private volatile PermissionEvaluator permissionEvaluator;

    @Override
    public void setPermissionEvaluator(PermissionEvaluator permissionEvaluator) {
        this.permissionEvaluator = permissionEvaluator;
    }

    @Override
    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        PermissionEvaluator target = permissionEvaluator;
        return target != null && target.hasPermission(authentication, targetDomainObject, permission);
    }

    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
        PermissionEvaluator target = permissionEvaluator;
        return target != null && target.hasPermission(authentication, targetId, targetType, permission);
    }
}

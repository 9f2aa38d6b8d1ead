package com.lordeTia.restart;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Service interface that implementing classes should use to process property changes.
 *
 */
@PreAuthorize("hasRole('ROLE_PERMISSION_SERVICE_NOW_MANAGE') or "
        + "hasRole('ROLE_PERMISSION_DATABASE_MANAGE') or "
        + "hasRole('ROLE_PERMISSION_CACHE_MANAGE') or "
        + "hasRole('ROLE_PERMISSION_LICENSE_MANAGE') or "
        + "hasRole('ROLE_PERMISSION_SMTP_MANAGE') or "
        + "hasRole('ROLE_PERMISSION_USER_MANAGE') or "
        + "hasRole('ROLE_PERMISSION_ABOUT_CONFIG')")
public interface PropertyChangeHandler {

    /**
     * Handles changes of the given properties.
     *
     * @param propertyNames names of the properties.
     */
    void handlePropertyChange(List<String> propertyNames);

}

/*
 * Shared base for the user-created and user-updated events, holding the affected UserEntity.
 * getData and toString read the entity each time they are called, so the output shows the entity's
 * state at that moment rather than at construction.
 */
package com.lordeTia.domain.audit.events.security.identity;

import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.util.StringUtilsExtension;

public abstract class UserUpsertedAuditEvent extends IdentityAuditEvent {

    private final UserEntity userEntity;

    public UserUpsertedAuditEvent(UserEntity userEntity) {
        this.userEntity = userEntity;
    }

    public UserEntity getUserEntity() {
        return userEntity;
    }

    @Override
    public String getData() {
        // Roles and realms are passed as collections for the helper to render, while the timezone
        // is reduced to its display name; the entity must therefore have a non-null timezone.
        return getData("username", userEntity.getUsername(),
                "roles", userEntity.getRolesNames(),
                "realms", userEntity.getSecurityRealms(),
                "timezone", userEntity.getTimezone().getDisplayName(),
                "active", userEntity.isActive()
        ).toString();
    }

    @Override
    public String toString() {
        // Gives a multi-line summary: the username, then roles and realms each joined with commas,
        // then timezone and active flag, with newlines between the groups.
        return toStringPrefix() + ": " +
                userEntity.getUsername() + "\n" +
                "Roles: " + StringUtilsExtension.join(userEntity.getRolesNames(), ",") + "\n" +
                "Realm: " + StringUtilsExtension.join(userEntity.getSecurityRealms(), ",") + ", " +
                "Timezone: " + userEntity.getTimezone().getDisplayName() + ", " +
                "Active: " + userEntity.isActive() + "\n";
    }

}

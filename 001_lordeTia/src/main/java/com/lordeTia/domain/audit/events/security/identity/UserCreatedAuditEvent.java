/*
 * Audit event for a newly created user; its data and text come entirely from
 * UserUpsertedAuditEvent.
 */
package com.lordeTia.domain.audit.events.security.identity;

import com.lordeTia.domain.identity.UserEntity;

public class UserCreatedAuditEvent extends UserUpsertedAuditEvent {

    public UserCreatedAuditEvent(UserEntity userEntity) {
        super(userEntity);
    }

}

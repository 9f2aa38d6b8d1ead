/*
 * Audit event for an edited user; its data and text come entirely from UserUpsertedAuditEvent.
 */
package com.lordeTia.domain.audit.events.security.identity;

import com.lordeTia.domain.identity.UserEntity;

public class UserUpdatedAuditEvent extends UserUpsertedAuditEvent {

    public UserUpdatedAuditEvent(UserEntity userEntity) {
        super(userEntity);
    }

}

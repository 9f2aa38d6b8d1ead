/*
 * Sets the timezone on LordeTiaUserDetails after loading: the stored user's timezone when present,
 * otherwise the one held by LoginTimezoneHolder. Other user details types are left unchanged.
 */
package com.lordeTia.security.ldap.impl;

import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.LoginTimezoneHolder;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.security.ldap.UserDetailsEnhancer;

import java.util.TimeZone;

public class LordeTiaUserDetailsEnhancer implements UserDetailsEnhancer {

    //-----------------------------------------------------------------------------

    @Override
    public void postProcess(UserEntity user, Object userDetails) {
        if (userDetails instanceof LordeTiaUserDetails) {
            ((LordeTiaUserDetails) userDetails).setTimezone(getTimezone(user));
        }
    }

    //-----------------------------------------------------------------------------

    private TimeZone getTimezone(UserEntity user) {
        // A null user or a user without a timezone falls back to the login timezone, so a missing
        // local record still gets a timezone.
        if (user != null && user.getTimezone() != null) {
            return user.getTimezone();
        }

        return TimeZone.getTimeZone(LoginTimezoneHolder.get());
    }

    //-----------------------------------------------------------------------------

}

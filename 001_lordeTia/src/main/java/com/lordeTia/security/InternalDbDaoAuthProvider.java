package com.lordeTia.security;

import com.lordeTia.security.attempt.LoginAttemptLimiter;

import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Logs in against the users of the configuration database. Each attempt goes through the login
 * attempt limiter, which counts failures and delays or rejects repeated ones.
 */
public class InternalDbDaoAuthProvider extends DaoAuthenticationProvider {

    private final LoginAttemptLimiter loginAttemptLimiter;

    public InternalDbDaoAuthProvider(UserDetailsService userDetailsService, LoginAttemptLimiter loginAttemptLimiter) {
        super(userDetailsService);
        this.loginAttemptLimiter = loginAttemptLimiter;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return loginAttemptLimiter.limit(authentication.getName(), () -> super.authenticate(authentication));
    }
}

/*
 * Acts as the user details service for a realm whose connection is not usable. Every lookup by
 * username throws a LordeTiaException that names the realm, while role lookups return empty
 * results. supports returns true only for the exact realm instance given to the constructor.
 */
package com.lordeTia.security.impl;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.LordeTiaUserDetailsService;
import com.lordeTia.security.roles.RolesAndPermissions;
import com.lordeTia.service.LordeTiaException;

import java.util.Collections;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

/**
 * Non-functional implementation of {@link LordeTiaUserDetailsService}.
 * Loading a user always fails with a configuration error for the realm.
 */
public class NoopLordeTiaUserDetailsService implements LordeTiaUserDetailsService {
  /**
   * The %s is filled with the realm's name(); for example, DATABASE yields "DATABASE connection
   * has not been configured properly. Please, check the configuration."
   */
  private static final String ERROR_PATTERN = "%s connection has not been configured properly. Please, check the configuration.";

  private final SecurityRealm securityRealm;

  public NoopLordeTiaUserDetailsService(final SecurityRealm securityRealm) {
    Assert.notNull(securityRealm, "Security realm must not be null.");
    this.securityRealm = securityRealm;
  }

  @Override
  public UserDetails loadUserByUsername(final String username)
          throws UsernameNotFoundException {
    // It throws LordeTiaException rather than UsernameNotFoundException, so the failure reports
    // misconfiguration, not an unknown user.
    throw new LordeTiaException(String.format(ERROR_PATTERN, securityRealm.name()));
  }

  @Override
  public RolesAndPermissions getRolesAndPermissions(final String username)
          throws UsernameNotFoundException {
    // Returns an empty role list and an empty permission set, so callers get no rights rather than
    // an error.
    return new RolesAndPermissions(Collections.emptyList(), Collections.emptySet());
  }

  @Override
  public boolean supports(final Object type) {
    // Identity comparison suits enum constants; any other value, including null, returns false.
    return securityRealm == type;
  }
}

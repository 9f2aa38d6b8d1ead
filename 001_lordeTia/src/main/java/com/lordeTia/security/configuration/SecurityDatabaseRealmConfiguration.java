package com.lordeTia.security.configuration;

import com.lordeTia.security.InternalDbDaoAuthProvider;
import com.lordeTia.security.LordeTiaDatabaseUserDetailsService;
import com.lordeTia.security.LordeTiaPasswordEncoder;
import com.lordeTia.security.attempt.LoginAttemptLimiter;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class SecurityDatabaseRealmConfiguration {
  /**
   * There are two PasswordEncoder beans, so the qualifier selects "passwordEncoder" and not the
   * BCrypt one for this provider.
   */
  @Bean
  public AuthenticationProvider lordeTiaDatabaseAuthenticationProvider(@Qualifier("lordeTiaUserDetailsService") final UserDetailsService userDetailsService,
                                                                         @Qualifier("passwordEncoder") final PasswordEncoder passwordEncoder,
                                                                         @Qualifier("grantedAuthoritiesMapper") final GrantedAuthoritiesMapper grantedAuthoritiesMapper,
                                                                         @Lazy final LoginAttemptLimiter loginAttemptLimiter) {
    // This provider also receives the login attempt limiter, alongside the user details service. The provider is
    // made while the transaction advisor is still being created, so the limiter and its LoginAttemptService are
    // fetched lazily, on the first log-in, to get their @Transactional proxies.
    final DaoAuthenticationProvider authenticationProvider = new InternalDbDaoAuthProvider(userDetailsService, loginAttemptLimiter);
    authenticationProvider.setPasswordEncoder(passwordEncoder);
    authenticationProvider.setAuthoritiesMapper(grantedAuthoritiesMapper);
    return authenticationProvider;
  }

  /**
   * The bean name must stay lordeTiaUserDetailsService because the provider injects it by that
   * qualifier.
   */
  @Bean
  public UserDetailsService lordeTiaUserDetailsService() {
    return new LordeTiaDatabaseUserDetailsService();
  }

  @Bean
  public PasswordEncoder bCryptPasswordEncoder() {
    // Strength 12 means 2^12 = 4096 rounds per hash, and raising it slows every hash and check.
    return new BCryptPasswordEncoder(12);
  }

  @Bean
  public PasswordEncoder passwordEncoder() {
    return new LordeTiaPasswordEncoder();
  }
}

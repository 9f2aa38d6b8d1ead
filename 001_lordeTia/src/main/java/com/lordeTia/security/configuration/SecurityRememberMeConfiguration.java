/*
 * Declares the beans the remember-me feature draws on: a JDBC-backed persistent token store, a
 * factory for the cookie name, and the key wrapper. The token repository gets the quoted config
 * schema name and the data source qualified as dataSource. The key is the installation id in
 * string form.
 */
package com.lordeTia.security.configuration;

import com.lordeTia.context.util.SchemaAwareJdbcTokenRepository;
import com.lordeTia.security.web.RememberMeCookieNameFactory;
import com.lordeTia.system.installation.InstallationId;

import javax.sql.DataSource;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

/**
 * Configuration for remember-me feature.
 */
@Configuration
public class SecurityRememberMeConfiguration {
  @Bean
  public PersistentTokenRepository schemaAwareJdbcTokenRepository(final String configDbSchemaQuoted,
                                                                  @Qualifier("dataSource") final DataSource dataSource) {
    // The schema name is set at construction and the data source right after, so both are in place
    // before the bean is returned.
    final SchemaAwareJdbcTokenRepository tokenRepository = new SchemaAwareJdbcTokenRepository(configDbSchemaQuoted);
    tokenRepository.setDataSource(dataSource);
    return tokenRepository;
  }

  @Bean
  public FactoryBean<String> rememberMeCookieName() {
    // Spring injects the String this factory produces, not the factory itself, wherever
    // rememberMeCookieName is requested.
    return new RememberMeCookieNameFactory();
  }

  /**
   * Provides the remember-me key, taken from the installation id.
   */
  @Bean
  public RememberMeKey rememberMeKey(final InstallationId installationId) {
    // RememberMeKey.toString returns this string unchanged.
    return new RememberMeKey(installationId.asString());
  }
}
